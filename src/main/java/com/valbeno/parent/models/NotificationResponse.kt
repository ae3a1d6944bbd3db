/*
 * Holds a notification list reply that Gson maps from the JSON keys named in each annotation.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

data class NotificationResponse(
    @SerializedName("success")       val success:       Boolean,
    @SerializedName("message")       val message:       String,
    @SerializedName("total")         val total:         Int = 0,
    @SerializedName("notifications") val notifications: List<NotificationItem> = emptyList()
)
