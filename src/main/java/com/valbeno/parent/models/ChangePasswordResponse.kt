/*
 * Holds the outcome of a password change as a success flag and message.
 */
package com.valbeno.parent.models

data class ChangePasswordResponse(
    val success: Boolean = false,
    val message: String = ""
)
