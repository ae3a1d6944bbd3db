/*
 * Identifies the student in a receipt reply by id, admission number and name.
 */
package com.valbeno.parent.models

data class ReceiptStudent(
    val student_id: Long = 0,
    val admission_no: String = "",
    val student_name: String = ""
)
