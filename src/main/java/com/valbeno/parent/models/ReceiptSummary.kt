/*
 * Totals for a receipt reply: receipt count, amount paid and its display text.
 */
package com.valbeno.parent.models

data class ReceiptSummary(
    val receipt_count: Int = 0,
    val total_paid: Int = 0,
    val total_paid_display: String = ""
)
