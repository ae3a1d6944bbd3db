/*
 * Fee totals and per-state voucher counts from the dashboard, mapped from snake_case JSON keys,
 * with any absent key left at zero.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

data class DashboardFees(
    @SerializedName("total_payable")  val totalPayable: Long = 0,
    @SerializedName("paid_amount")    val paidAmount: Long = 0,
    @SerializedName("outstanding")    val outstanding: Long = 0,
    @SerializedName("unpaid_count")   val unpaidCount: Int = 0,
    @SerializedName("partial_count")  val partialCount: Int = 0,
    @SerializedName("paid_count")     val paidCount: Int = 0
)
