/*
 * Wraps a profile reply with a success flag; profile defaults to null.
 */
package com.valbeno.parent.models

data class ProfileResponse(
    val success: Boolean        = false,
    val message: String         = "",
    val profile: ParentProfile? = null
)
