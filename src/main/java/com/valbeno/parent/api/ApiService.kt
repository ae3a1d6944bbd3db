/*
 * Declares the parent portal's HTTP endpoints as Retrofit calls, each returning a Call that the
 * caller must enqueue or execute. Login sends school code, admission number and password with no
 * Authorization header, while every other call sends that header together with the student and
 * school ids. Most requests are form-encoded POSTs whose @Field values become the request body,
 * and receipts is the only GET.
 */
package com.valbeno.parent.api

import com.valbeno.parent.models.ChangePasswordResponse
import com.valbeno.parent.models.DashboardResponse
import com.valbeno.parent.models.FcmTokenResponse
import com.valbeno.parent.models.HistoryResponse
import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.NotificationResponse
import com.valbeno.parent.models.ProfileResponse
import com.valbeno.parent.models.ReceiptResponse
import com.valbeno.parent.models.VoucherResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @FormUrlEncoded
    @POST("api/parents/parent_login.php")
    fun parentLogin(
        @Field("school_code") schoolCode: String,
        @Field("ad_no") admissionNumber: String,
        @Field("password") password: String
    ): Call<LoginResponse>

    /**
     * The Authorization value is sent exactly as passed, so the caller must include any scheme
     * prefix.
     */
    @FormUrlEncoded
    @POST("api/parents/parent_dashboard.php")
    fun getParentDashboard(
        @Header("Authorization") authorization: String,
        @Field("student_id") studentId: Long,
        @Field("school_id") schoolId: Long
    ): Call<DashboardResponse>

    @FormUrlEncoded
    @POST("api/parents/parent_profile.php")
    fun getParentProfile(
        @Header("Authorization") authorization: String,
        @Field("student_id") studentId: Long,
        @Field("school_id") schoolId: Long
    ): Call<ProfileResponse>

    @FormUrlEncoded
    @POST("api/parents/parent_vouchers.php")
    fun getParentVouchers(
        @Header("Authorization") authorization: String,
        @Field("student_id") studentId: Long,
        @Field("school_id") schoolId: Long
    ): Call<VoucherResponse>

    @GET("api/parents/parent_receipts.php")
    fun getParentReceipts(
        @Header("Authorization") authorization: String,
        @Query("student_id") studentId: Long,
        @Query("school_id") schoolId: Long
    ): Call<ReceiptResponse>

    @FormUrlEncoded
    @POST("api/parents/parent_history.php")
    fun getParentHistory(
        @Header("Authorization") authorization: String,
        @Field("student_id") studentId: Long,
        @Field("school_id") schoolId: Long
    ): Call<HistoryResponse>

    @FormUrlEncoded
    @POST("api/parents/parent_notifications.php")
    fun getParentNotifications(
        @Header("Authorization") authorization: String,
        @Field("student_id") studentId: Long,
        @Field("school_id") schoolId: Long
    ): Call<NotificationResponse>

    /**
     * The path has no api/parents/ prefix, so it resolves directly under the base URL rather than
     * beside the other parent endpoints.
     */
    @FormUrlEncoded
    @POST("save_fcm_token.php")
    fun saveFcmToken(
        @Header("Authorization") authorization: String,
        @Field("student_id") studentId: Long,
        @Field("school_id") schoolId: Long,
        @Field("fcm_token") fcmToken: String
    ): Call<FcmTokenResponse>

    /**
     * All three password values are sent as given, and this declaration does no comparison of the
     * new and confirm values.
     */
    @FormUrlEncoded
    @POST("api/parents/parent_change_password.php")
    fun changePassword(
        @Header("Authorization") authorization: String,
        @Field("student_id") studentId: Long,
        @Field("school_id") schoolId: Long,
        @Field("current_password") currentPassword: String,
        @Field("new_password") newPassword: String,
        @Field("confirm_password") confirmPassword: String
    ): Call<ChangePasswordResponse>
}
