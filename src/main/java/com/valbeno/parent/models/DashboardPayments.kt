/*
 * Total received and receipt count from the dashboard payments object.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

data class DashboardPayments(
    @SerializedName("total_received") val totalReceived: Long = 0,
    @SerializedName("receipt_count")  val receiptCount: Int = 0
)
