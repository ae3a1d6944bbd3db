/*
 * Top-level dashboard reply with success, message and logout flags, optional student, fees,
 * payments and next-due parts that stay null when the JSON omits them, and an unread notification
 * count defaulting to zero.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

data class DashboardResponse(
    @SerializedName("success")              val success: Boolean = false,
    @SerializedName("message")              val message: String = "",
    @SerializedName("logout")               val logout: Boolean = false,
    @SerializedName("student")              val student: DashboardStudent? = null,
    @SerializedName("fees")                 val fees: DashboardFees? = null,
    @SerializedName("payments")             val payments: DashboardPayments? = null,
    @SerializedName("next_due")             val nextDue: DashboardNextDue? = null,
    @SerializedName("unread_notifications") val unreadNotifications: Int = 0
)
