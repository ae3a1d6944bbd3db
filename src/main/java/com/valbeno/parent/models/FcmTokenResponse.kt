/*
 * Holds the JSON reply to an FCM token call, with each field mapped by Gson through its serialized
 * name.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

/**
 * Student fields default to null, unlike success and message, so a reply without student details
 * leaves them null instead of zero or empty.
 */
data class FcmTokenResponse(
    @SerializedName("success") val success: Boolean  = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("student_id")   val studentId:   Long? = null,
    @SerializedName("ad_no")        val admissionNumber: String?  = null,
    @SerializedName("full_name")    val fullName:    String? = null
)
