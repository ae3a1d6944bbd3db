/*
 * Gson models for the payment-history reply, where @SerializedName maps snake_case keys to
 * properties. The summary carries totals, and history carries one item per payment.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

/**
 * Payment history of one student; check logout before success to end a dead session.
 */
data class HistoryResponse(
    @SerializedName("success") val success: Boolean           = false,
    @SerializedName("message") val message: String            = "",
    @SerializedName("logout")  val logout:  Boolean           = false,
    @SerializedName("student") val student: DashboardStudent? = null,
    @SerializedName("summary") val summary: HistorySummary?   = null,
    @SerializedName("count")   val count:   Int               = 0,
    @SerializedName("history") val history: List<HistoryItem> = emptyList()
)

/**
 * Totals for the student's payments; the History screen shows 125000 and 2 as "Rs. 125,000" and
 * "2".
 */
data class HistorySummary(
    @SerializedName("total_paid")    val totalPaid:    Long = 0,
    @SerializedName("payment_count") val paymentCount: Int  = 0
)
