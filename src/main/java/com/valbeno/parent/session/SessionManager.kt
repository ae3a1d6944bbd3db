/*
 * Keeps the signed-in student's session in a private SharedPreferences file. saveLoginSession
 * writes a login response, the getters read fields back, and clearSession wipes everything.
 * isLoggedIn and getAuthorizationHeader both depend on the stored token. Getters return 0 or an
 * empty string when nothing is saved.
 */
package com.valbeno.parent.session

import android.content.Context
import android.content.SharedPreferences

import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.StudentData

import kotlin.text.isNullOrBlank

class SessionManager(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Writes nothing when the response has no student or no token, so any earlier session stays as
     * it was; a missing token type becomes "Bearer", and a missing expiry or logo is stored as an
     * empty string.
     */
    fun saveLoginSession(response: LoginResponse) {
        val student = response.student ?: return
        val token = response.token ?: return

        preferences.edit()
            .putBoolean(KEY_LOGGED_IN, true)
            .putString(KEY_TOKEN_TYPE, response.tokenType ?: "Bearer")
            .putString(KEY_TOKEN, token)
            .putString(KEY_EXPIRES_AT, response.expiresAt ?: "")
            .putLong(KEY_STUDENT_ID, student.studentId)
            .putLong(KEY_SCHOOL_ID, student.schoolId)
            .putString(KEY_SCHOOL_CODE, student.schoolCode)
            .putString(KEY_ADMISSION_NUMBER, student.admissionNumber)
            .putString(KEY_STUDENT_NAME, student.fullName)
            .putString(KEY_SCHOOL_NAME, student.schoolName)
            .putString(KEY_LOGO_PATH, student.logoPath ?: "")
            .putString(KEY_LOGO_URL, student.logoUrl ?: "")
            .apply()
    }

    /**
     * Needs both the flag and a non-blank token, so a set flag with an empty token still reads as
     * logged out.
     */
    fun isLoggedIn(): Boolean =
        preferences.getBoolean(KEY_LOGGED_IN, false) && !getToken().isNullOrBlank()

    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    /**
     * Joins the stored type and the token with a space: type "Bearer" and token "abc" give "Bearer
     * abc". A null or blank token gives null.
     */
    fun getAuthorizationHeader(): String? {
        val token = getToken()
        if (token.isNullOrBlank()) return null
        return "${preferences.getString(KEY_TOKEN_TYPE, "Bearer") ?: "Bearer"} $token"
    }

    fun getStudentId(): Long = preferences.getLong(KEY_STUDENT_ID, 0L)
    fun getSchoolId(): Long = preferences.getLong(KEY_SCHOOL_ID, 0L)
    fun getSchoolCode(): String = preferences.getString(KEY_SCHOOL_CODE, "") ?: ""
    fun getAdmissionNumber(): String = preferences.getString(KEY_ADMISSION_NUMBER, "") ?: ""
    fun getStudentName(): String = preferences.getString(KEY_STUDENT_NAME, "") ?: ""
    fun getSchoolName(): String = preferences.getString(KEY_SCHOOL_NAME, "") ?: ""
    fun getLogoUrl(): String = preferences.getString(KEY_LOGO_URL, "") ?: ""
    fun getExpiresAt(): String = preferences.getString(KEY_EXPIRES_AT, "") ?: ""

    fun clearSession() {
        // Removes every key in this file, the flag included, so isLoggedIn turns false at once.
        preferences.edit().clear().apply()
    }

    /**
     * Renaming the file name or any key leaves values saved under the old name unread.
     */
    companion object {
        private const val PREF_NAME = "eyp_parent_session"
        private const val KEY_LOGGED_IN = "logged_in"
        private const val KEY_TOKEN_TYPE = "token_type"
        private const val KEY_TOKEN = "token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_STUDENT_ID = "student_id"
        private const val KEY_SCHOOL_ID = "school_id"
        private const val KEY_SCHOOL_CODE = "school_code"
        private const val KEY_ADMISSION_NUMBER = "admission_number"
        private const val KEY_STUDENT_NAME = "student_name"
        private const val KEY_SCHOOL_NAME = "school_name"
        private const val KEY_LOGO_PATH = "logo_path"
        private const val KEY_LOGO_URL = "logo_url"
    }
}
