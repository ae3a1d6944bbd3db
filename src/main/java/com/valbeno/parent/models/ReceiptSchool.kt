/*
 * Identifies the school in a receipt reply by id and name.
 */
package com.valbeno.parent.models

data class ReceiptSchool(
    val school_id: Long = 0,
    val school_name: String = ""
)
