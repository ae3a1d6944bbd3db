/*
 * Signs a parent in with an institute code, admission number and password, then registers the
 * device's push token before opening the dashboard. onCreate skips the form entirely when the
 * stored session already reports a login. Otherwise the button runs validation, and login enqueues
 * the request. Its success path saves the session and hands off to saveCurrentFcmToken, which ends
 * in completeLogin on every branch, whether or not the token upload works. setLoading disables the
 * form from the moment the request starts until an error path or completeLogin re-enables it.
 * loginCall and fcmTokenCall hold the in-flight requests.
 */
package com.valbeno.parent.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valbeno.parent.R
import com.valbeno.parent.api.ApiClient
import com.valbeno.parent.models.FcmTokenResponse
import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.session.SessionManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var edtInstituteCode: TextInputEditText
    private lateinit var edtAdNo: TextInputEditText
    private lateinit var edtPassword: TextInputEditText
    private lateinit var instituteCodeInputLayout: TextInputLayout
    private lateinit var adNoInputLayout: TextInputLayout
    private lateinit var passwordInputLayout: TextInputLayout
    private lateinit var btnLogin: MaterialButton

    private lateinit var sessionManager: SessionManager

    /**
     * Held so onDestroy can cancel an unfinished login; null until the first attempt.
     */
    private var loginCall: Call<LoginResponse>? = null
    /**
     * Assigned only once both a push token and a login token are non-blank.
     */
    private var fcmTokenCall: Call<FcmTokenResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionManager = SessionManager(this)

        // A saved session bypasses the form; returning before setContentView leaves every view
        // field uninitialised on this path, so nothing after this may touch them.
        if (sessionManager.isLoggedIn()) {
            openDashboard()
            return
        }

        setContentView(R.layout.activity_login)

        // Views must be bound before setupListeners, which registers handlers on them.
        initialiseViews()
        setupListeners()
    }

    private fun initialiseViews() {
        edtInstituteCode = findViewById(R.id.edtInstituteCode)
        edtAdNo = findViewById(R.id.edtAdNo)
        edtPassword = findViewById(R.id.edtPassword)

        instituteCodeInputLayout = findViewById(R.id.instituteCodeInputLayout)
        adNoInputLayout = findViewById(R.id.adNoInputLayout)
        passwordInputLayout = findViewById(R.id.passwordInputLayout)

        btnLogin = findViewById(R.id.btnLogin)
    }

    private fun setupListeners() {
        btnLogin.setOnClickListener {
            hideKeyboard()
            validateAndLogin()
        }

        // Focusing a field clears only its own error, so the other fields keep their messages
        // until the next submit.
        edtInstituteCode.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) instituteCodeInputLayout.error = null
        }

        edtAdNo.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) adNoInputLayout.error = null
        }

        edtPassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) passwordInputLayout.error = null
        }
    }

    /**
     * Checks all three fields before returning, so every empty field gets its message in one pass
     * instead of stopping at the first.
     */
    private fun validateAndLogin() {
        clearErrors()

        // The institute code is trimmed and upper-cased, so " ab12 " is sent as "AB12"; the
        // admission number below is only trimmed.
        val instituteCode = edtInstituteCode.text
            ?.toString()
            ?.trim()
            ?.uppercase()
            .orEmpty()

        val adNo = edtAdNo.text
            ?.toString()
            ?.trim()
            .orEmpty()

        // The password is neither trimmed nor case-changed, so surrounding spaces are sent as
        // typed, though isBlank below still rejects an all-space password.
        val password = edtPassword.text
            ?.toString()
            .orEmpty()

        var isValid = true

        if (instituteCode.isBlank()) {
            instituteCodeInputLayout.error = "Institute Code is required"
            isValid = false
        }

        if (adNo.isBlank()) {
            adNoInputLayout.error = "Admission Number is required"
            isValid = false
        }

        if (password.isBlank()) {
            passwordInputLayout.error = "Password is required"
            isValid = false
        }

        if (!isValid) return

        login(
            schoolCode = instituteCode,
            adNo = adNo,
            password = password
        )
    }

    private fun login(
        schoolCode: String,
        adNo: String,
        password: String
    ) {
        // Disables the inputs and button so a second tap cannot enqueue another login while this
        // one is in flight.
        setLoading(true)

        loginCall = ApiClient.apiService.parentLogin(
            schoolCode,
            adNo,
            password
        )

        loginCall?.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                // Each failure branch re-enables the form itself before returning, because on the
                // success path only completeLogin does that.
                if (!response.isSuccessful) {
                    setLoading(false)

                    Toast.makeText(
                        this@LoginActivity,
                        "Server Error: ${response.code()}",
                        Toast.LENGTH_LONG
                    ).show()

                    return
                }

                val result = response.body()

                if (result == null) {
                    setLoading(false)

                    Toast.makeText(
                        this@LoginActivity,
                        "Invalid server response.",
                        Toast.LENGTH_LONG
                    ).show()

                    return
                }

                // A parsed body can still report failure; its message is shown as given.
                if (!result.success) {
                    setLoading(false)

                    Toast.makeText(
                        this@LoginActivity,
                        result.message,
                        Toast.LENGTH_LONG
                    ).show()

                    return
                }

                val studentInfo = result.student

                // Both ids must be positive; a body with success true but no student, or a zero
                // id, is treated as a failure and no session is saved.
                if (
                    studentInfo == null ||
                    studentInfo.studentId <= 0 ||
                    studentInfo.schoolId <= 0
                ) {
                    setLoading(false)

                    Toast.makeText(
                        this@LoginActivity,
                        "Student information is missing.",
                        Toast.LENGTH_LONG
                    ).show()

                    return
                }

                // The session is stored before the token step, so even if that step fails, the
                // next onCreate goes straight to the dashboard.
                sessionManager.saveLoginSession(result)

                // A null token becomes empty, which saveCurrentFcmToken treats as a reason to skip
                // the upload.
                val loginToken = result.token.orEmpty()

                saveCurrentFcmToken(
                    studentId = studentInfo.studentId,
                    schoolId = studentInfo.schoolId,
                    loginToken = loginToken,
                    studentName = studentInfo.fullName
                )
            }

            override fun onFailure(
                call: Call<LoginResponse>,
                throwable: Throwable
            ) {
                setLoading(false)

                // Cancellation comes from onDestroy, so no message is shown for a screen that is
                // going away.
                if (call.isCanceled) return

                val errorMessage = throwable.localizedMessage ?: "Unable to connect to server."

                Toast.makeText(
                    this@LoginActivity,
                    errorMessage,
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    /**
     * Fetches the device's push token and, when both it and the login token are non-blank, posts
     * them with the student and school ids; every outcome shows a toast and then calls
     * completeLogin, so the screen never stays in the loading state.
     */
    private fun saveCurrentFcmToken(
        studentId: Long,
        schoolId: Long,
        loginToken: String,
        studentName: String
    ) {
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->

                if (!task.isSuccessful) {
                    // Falls back to a fixed text when the task carries no exception message.
                    val firebaseError = task.exception?.localizedMessage ?: "Unknown error"

                    Toast.makeText(
                        this,
                        "Firebase token error: $firebaseError",
                        Toast.LENGTH_LONG
                    ).show()

                    completeLogin(studentName)
                    return@addOnCompleteListener
                }

                // A null result is treated the same as an empty token after trimming.
                val currentToken = task.result?.trim().orEmpty()

                if (currentToken.isBlank()) {
                    Toast.makeText(
                        this,
                        "Firebase returned an empty token.",
                        Toast.LENGTH_LONG
                    ).show()

                    completeLogin(studentName)
                    return@addOnCompleteListener
                }

                if (loginToken.isBlank()) {
                    Toast.makeText(
                        this,
                        "Parent login token is empty.",
                        Toast.LENGTH_LONG
                    ).show()

                    completeLogin(studentName)
                    return@addOnCompleteListener
                }

                // The login token goes in the header with the Bearer prefix, so "abc" is sent as
                // "Bearer abc".
                val bearerToken = "Bearer $loginToken"

                fcmTokenCall = ApiClient.apiService.saveFcmToken(
                    bearerToken,
                    studentId,
                    schoolId,
                    currentToken
                )

                fcmTokenCall?.enqueue(object : Callback<FcmTokenResponse> {
                    override fun onResponse(
                        call: Call<FcmTokenResponse>,
                        response: Response<FcmTokenResponse>
                    ) {
                        val fcmResult = response.body()

                        // Needs both an HTTP success and success == true in the body; a 200 whose
                        // body says false goes to the else branch.
                        if (response.isSuccessful && fcmResult?.success == true) {
                            Toast.makeText(
                                this@LoginActivity,
                                "FCM token saved successfully.",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Reading the error body can throw; any exception yields an empty
                            // string so the fallback message is used.
                            val errorText = try {
                                response.errorBody()?.string().orEmpty()
                            } catch (e: Exception) {
                                ""
                            }

                            // Order of preference: the body's message, then the raw error text,
                            // then a fixed fallback.
                            val message = fcmResult?.message
                                ?: errorText.ifBlank { "Unknown server error" }

                            Toast.makeText(
                                this@LoginActivity,
                                "FCM HTTP ${response.code()}\n$message",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // Runs after either branch, so the upload result never blocks entry to the
                        // dashboard.
                        completeLogin(studentName)
                    }

                    override fun onFailure(
                        call: Call<FcmTokenResponse>,
                        throwable: Throwable
                    ) {
                        val errorMessage = throwable.localizedMessage
                            ?: "Unknown connection error"

                        Toast.makeText(
                            this@LoginActivity,
                            "FCM connection error: $errorMessage",
                            Toast.LENGTH_LONG
                        ).show()

                        completeLogin(studentName)
                    }
                })
            }
    }

    fun completeLogin(studentName: String) {
        // Callbacks can arrive after the activity has started closing; returning here avoids
        // updating views or starting the dashboard from a finishing screen.
        if (isFinishing || isDestroyed) return

        setLoading(false)

        // A blank name, for example an empty fullName, falls back to a generic message.
        val welcomeMessage = if (studentName.isNotBlank()) {
            "Welcome $studentName"
        } else {
            "Login successful"
        }

        Toast.makeText(
            this,
            welcomeMessage,
            Toast.LENGTH_SHORT
        ).show()

        openDashboard()
    }

    /**
     * true disables every input and relabels the button; false restores the "LOGIN" label and
     * re-enables them.
     */
    private fun setLoading(isLoading: Boolean) {
        edtInstituteCode.isEnabled = !isLoading
        edtAdNo.isEnabled = !isLoading
        edtPassword.isEnabled = !isLoading
        btnLogin.isEnabled = !isLoading

        btnLogin.text = if (isLoading) {
            "Signing In..."
        } else {
            "LOGIN"
        }
    }

    private fun clearErrors() {
        instituteCodeInputLayout.error = null
        adNoInputLayout.error = null
        passwordInputLayout.error = null
    }

    private fun hideKeyboard() {
        // With no focused view there is no window token to hide against, so nothing is done.
        val view = currentFocus ?: return

        val inputMethodManager = getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    /**
     * finish removes this screen, so Back from the dashboard does not return to the login form.
     */
    private fun openDashboard() {
        startActivity(
            Intent(this, DashboardActivity::class.java)
        )

        finish()
    }

    override fun onDestroy() {
        // Only the login request is cancelled here.
        loginCall?.cancel()
        super.onDestroy()
    }
}
