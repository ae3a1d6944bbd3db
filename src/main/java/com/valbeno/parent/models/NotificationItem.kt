package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

/**
 * One notification sent to the parent; is_read drives the unread dot.
 */
data class NotificationItem(
    @SerializedName("title")      val title:     String  = "",
    @SerializedName("message")    val message:   String  = "",
    @SerializedName("created_at") val createdAt: String  = "",
    @SerializedName("is_read")    val isRead:    Boolean = false
)
