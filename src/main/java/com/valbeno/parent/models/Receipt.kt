/*
 * Describes one payment receipt, pairing raw values with display-ready text; all fields default,
 * so it can be built empty.
 */
package com.valbeno.parent.models

data class Receipt(
    val receipt_id:           Int    = 0,
    val admission_no:         String = "",
    val student_name:         String = "",
    val class_name:           String = "",
    val section_name:         String = "",
    val class_section:        String = "",
    val session_id:           Int    = 0,
    val session_name:         String = "",
    val payment_date:         String = "",
    val payment_date_display: String = "",
    val amount:               Int    = 0,
    val amount_display:       String = "",
    val payment_method:       String = "",
    val remarks:              String = "",
    val status:               String = "PAID",
    val print_url:            String = ""
)
