/*
 * Carries one student's profile details; all fields default, so a no-argument constructor exists.
 */
package com.valbeno.parent.models

data class ParentProfile(
    val student_id:    Int    = 0,
    val student_name:  String = "",
    val admission_no:  String = "",
    val session_name:  String = "",
    val class_name:    String = "",
    val section_name:  String = "",
    val mobile:        String = ""
)
