package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

/**
 * Reply to a parent login; the token and its type go into the Authorization header of every
 * later call.
 */
data class LoginResponse(
    @SerializedName("success")    val success:   Boolean      = false,
    @SerializedName("message")    val message:   String       = "",
    @SerializedName("student")    val student:   StudentData? = null,
    @SerializedName("token")      val token:     String?      = null,
    @SerializedName("token_type") val tokenType: String?      = null,
    @SerializedName("expires_at") val expiresAt: String?      = null
)
