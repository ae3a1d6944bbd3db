/*
 * Wraps a voucher list with a success flag, message and count.
 */
package com.valbeno.parent.models

data class VoucherResponse(
    val success: Boolean,
    val message: String,
    val count: Int,
    val vouchers: List<Voucher>
)
