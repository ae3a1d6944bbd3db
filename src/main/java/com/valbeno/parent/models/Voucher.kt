/*
 * Holds one fee voucher as an immutable value: its billing months and year, class placement,
 * dates, amounts owed and paid, status texts, and flags with URLs for viewing or downloading it.
 */
package com.valbeno.parent.models

/**
 * As a data class, equals, hashCode and copy cover every field; only paid_date may be null.
 */
data class Voucher(
    val voucher_id: Int,
    val enrollment_id: Int,
    val month: String,
    val fee_month_from: Int,
    val fee_month_to: Int,
    val fee_year: Int,
    val session_name: String,
    val class_name: String,
    val section_name: String,
    val class_section: String,
    val issue_date: String,
    val due_date: String,
    val paid_date: String?,
    val previous_arrears: Int,
    val fine_amount: Int,
    val discount_extra: Int,
    val total_payable: Int,
    val paid_amount: Int,
    val balance: Int,
    val status: String,
    val status_label: String,
    val status_color: String,
    val fee_type: String,
    val can_view: Boolean,
    val can_download: Boolean,
    val view_url: String,
    val download_url: String
)
