package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

/**
 * One child card on the parent dashboard
 */
data class DashboardStudent(
    @SerializedName("student_id")     val studentId:       Long   = 0,
    @SerializedName("school_id")      val schoolId:        Long   = 0,
    @SerializedName("ad_no")          val admissionNumber: String = "",
    @SerializedName("full_name")      val fullName:        String = "",
    @SerializedName("school_name")    val schoolName:      String = "",
    @SerializedName("logo_path")      val logoPath:        String = "",
    @SerializedName("logo_url")       val logoUrl:         String = "",
    @SerializedName("enrollment_id")  val enrollmentId:    Long   = 0,
    @SerializedName("session_id")     val sessionId:       Long   = 0,
    @SerializedName("session_name")   val sessionName:     String = "",
    @SerializedName("class_id")       val classId:         Long   = 0,
    @SerializedName("class_name")     val className:       String = "",
    @SerializedName("section_id")     val sectionId:       Long   = 0,
    @SerializedName("section_name")   val sectionName:     String = "",
    @SerializedName("class_section")  val classSection:    String = ""
)
