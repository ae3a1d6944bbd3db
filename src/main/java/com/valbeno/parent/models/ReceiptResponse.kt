/*
 * Receipt lookup reply: success flag, message, optional school, student and summary parts, and the
 * receipt list.
 */
package com.valbeno.parent.models

data class ReceiptResponse(
    val success: Boolean = false,
    val message: String = "",
    val school: ReceiptSchool? = null,
    val student: ReceiptStudent? = null,
    val summary: ReceiptSummary? = null,
    val receipts: List<Receipt> = emptyList()
)
