/*
 * The next due voucher on the dashboard: id, due date as text, amount and a voucher count.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

data class DashboardNextDue(
    @SerializedName("voucher_id")    val voucherId: Long = 0,
    @SerializedName("due_date")      val dueDate: String = "",
    @SerializedName("amount")        val amount: Long = 0,
    @SerializedName("voucher_count") val voucherCount: Int = 0
)
