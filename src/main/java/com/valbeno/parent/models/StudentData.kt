/*
 * Carries one student's identity and school details, with @SerializedName binding each camelCase
 * property to the JSON key named in its annotation for Gson.
 */
package com.valbeno.parent.models

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a key missing from the JSON leaves zero, empty text or null.
 */
data class StudentData(
    @SerializedName("student_id")
    val studentId: Long = 0,
    @SerializedName("school_id")
    val schoolId: Long = 0,
    @SerializedName("school_code")
    val schoolCode: String = "",
    @SerializedName("ad_no")
    val admissionNumber: String = "",
    @SerializedName("full_name")
    val fullName: String = "",
    @SerializedName("school_name")
    val schoolName: String = "",
    @SerializedName("logo_path")
    val logoPath: String? = null,
    @SerializedName("logo_url")
    val logoUrl: String? = null
)
