/*
 * Shows a parent's view of one student's profile, change-password form and logout, all keyed by
 * the student id, school id and auth header held in SessionManager. onCreate binds every view,
 * fills the header from cached session values, wires the buttons and then fetches the full
 * profile. The fetch and the password change run as Retrofit requests whose callbacks write
 * straight into the bound views. setLoading swaps a skeleton placeholder for the real content and
 * locks the action buttons during a fetch. A bad stored session, a 401, a successful password
 * change and logout all clear the session and restart at LoginActivity with the back stack
 * cleared.
 */
package com.valbeno.parent.activities

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.valbeno.parent.R
import com.valbeno.parent.api.ApiClient
import com.valbeno.parent.models.ChangePasswordResponse
import com.valbeno.parent.models.ProfileResponse
import com.valbeno.parent.session.SessionManager
import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {

    /**
     * Supplies the ids, auth header and cached name and admission number, and is cleared before
     * every jump to the login screen.
     */
    private lateinit var sessionManager: SessionManager

    private lateinit var btnBack: TextView
    private lateinit var btnRefresh: TextView

    private lateinit var txtStudentName: TextView
    private lateinit var txtAdmissionNumberTop: TextView

    private lateinit var txtAdmissionNumber: TextView
    private lateinit var txtSession: TextView
    private lateinit var txtClass: TextView
    private lateinit var txtSection: TextView
    private lateinit var txtMobile: TextView

    /**
     * setLoading keeps exactly one of these two containers visible: the skeleton while a fetch is
     * in flight, the content otherwise.
     */
    private lateinit var skeletonContainer: LinearLayout
    private lateinit var profileContentContainer: LinearLayout

    private lateinit var btnChangePassword: MaterialButton
    private lateinit var btnLogout: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initializeViews, because findViewById looks up views in
        // it.
        setContentView(R.layout.activity_profile)

        sessionManager = SessionManager(this)

        // Views are bound first because showStoredStudentData writes their text and loadProfile
        // calls setLoading on them. The cached values fill the header at once, and a successful
        // fetch overwrites them.
        initializeViews()
        showStoredStudentData()
        setupClickListeners()

        loadProfile()
    }

    private fun initializeViews() {
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)

        txtStudentName = findViewById(R.id.txtStudentName)
        txtAdmissionNumberTop = findViewById(R.id.txtAdmissionNumberTop)

        txtAdmissionNumber = findViewById(R.id.txtAdmissionNumber)
        txtSession = findViewById(R.id.txtSession)
        txtClass = findViewById(R.id.txtClass)
        txtSection = findViewById(R.id.txtSection)
        txtMobile = findViewById(R.id.txtMobile)

        skeletonContainer = findViewById(R.id.skeletonContainer)
        profileContentContainer = findViewById(R.id.profileContentContainer)

        btnChangePassword = findViewById(R.id.btnChangePassword)
        btnLogout = findViewById(R.id.btnLogout)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnRefresh.setOnClickListener {
            loadProfile()
        }

        btnChangePassword.setOnClickListener {
            showChangePasswordDialog()
        }

        btnLogout.setOnClickListener {
            logout()
        }
    }

    /**
     * Fills only the name and the two admission fields. Session, class, section and mobile keep
     * their layout text until a fetch succeeds. A blank name becomes "Student Name" and a blank
     * admission number becomes "-", so an empty cached value shows "Admission No. -".
     */
    private fun showStoredStudentData() {
        val studentName = sessionManager.getStudentName()
        val admissionNo = sessionManager.getAdmissionNumber()

        val safeStudentName =
            if (studentName.isBlank()) {
                "Student Name"
            } else {
                studentName
            }

        val safeAdmissionNo =
            if (admissionNo.isBlank()) {
                "-"
            } else {
                admissionNo
            }

        txtStudentName.text = safeStudentName
        txtAdmissionNumberTop.text = "Admission No. $safeAdmissionNo"
        txtAdmissionNumber.text = safeAdmissionNo
    }

    /**
     * Checks the stored session before any request. For example, a school id of 0 or a blank
     * header shows a toast, clears the session and opens login without calling the server.
     */
    private fun loadProfile() {
        val studentId = sessionManager.getStudentId()
        val schoolId = sessionManager.getSchoolId()
        val token = sessionManager.getAuthorizationHeader()

        if (studentId <= 0 || schoolId <= 0 || token.isNullOrBlank()) {
            Toast.makeText(
                this,
                "Invalid login session. Please login again.",
                Toast.LENGTH_LONG
            ).show()

            sessionManager.clearSession()
            openLogin()
            return
        }

        // Every branch of both callbacks below calls setLoading(false) before it returns, so the
        // skeleton never stays up after a reply or a failure.
        setLoading(true)

        val call = ApiClient.apiService.getParentProfile(
            token,
            studentId,
            schoolId
        )

        // On Android, Retrofit delivers enqueue callbacks on the main thread, which is why they
        // can set view text directly.
        call.enqueue(object : Callback<ProfileResponse> {
            override fun onResponse(
                call: Call<ProfileResponse>,
                response: Response<ProfileResponse>
            ) {
                // A 401 is also an unsuccessful response, so it has to be checked before
                // isSuccessful. Otherwise an expired session would show a generic server error
                // instead of returning to login.
                if (response.code() == 401) {
                    setLoading(false)

                    Toast.makeText(
                        this@ProfileActivity,
                        "Your login session has expired. Please login again.",
                        Toast.LENGTH_LONG
                    ).show()

                    sessionManager.clearSession()
                    openLogin()
                    return
                }

                // Any other non-2xx code is only reported, for example "Server error: 500", and
                // the user stays on the page.
                if (!response.isSuccessful) {
                    setLoading(false)
                    showError("Server error: ${response.code()}")
                    return
                }

                val body = response.body()

                if (body == null) {
                    setLoading(false)
                    showError("Empty response received from server.")
                    return
                }

                // A 2xx reply can still report failure in its body. The server's message is shown,
                // or the fallback text when that message is blank.
                if (!body.success) {
                    setLoading(false)

                    showError(
                        body.message.ifBlank {
                            "Unable to load profile."
                        }
                    )

                    return
                }

                val profile = body.profile

                if (profile == null) {
                    setLoading(false)
                    showError("Profile information is missing.")
                    return
                }

                // Each blank field falls back to "-", and the name falls back to "Student Name",
                // matching showStoredStudentData. The fetched values go only to the views and are
                // not written back to the session.
                val studentName = if (profile.student_name.isBlank()) {
                    "Student Name"
                } else {
                    profile.student_name
                }

                val admissionNumber = if (profile.admission_no.isBlank()) {
                    "-"
                } else {
                    profile.admission_no
                }

                val sessionName = if (profile.session_name.isBlank()) {
                    "-"
                } else {
                    profile.session_name
                }

                val className = if (profile.class_name.isBlank()) {
                    "-"
                } else {
                    profile.class_name
                }

                val sectionName = if (profile.section_name.isBlank()) {
                    "-"
                } else {
                    profile.section_name
                }

                val mobile = if (profile.mobile.isBlank()) {
                    "-"
                } else {
                    profile.mobile
                }

                txtStudentName.text = studentName
                txtAdmissionNumberTop.text = "Admission No. $admissionNumber"
                txtAdmissionNumber.text = admissionNumber

                txtSession.text = sessionName
                txtClass.text = className
                txtSection.text = sectionName
                txtMobile.text = mobile

                // Content is revealed only after every field has been set, so it never appears
                // half-filled.
                setLoading(false)
            }

            // Runs when no HTTP response was obtained, such as a network failure. The throwable's
            // message is shown, or a generic connection message when it has none.
            override fun onFailure(
                call: Call<ProfileResponse>,
                t: Throwable
            ) {
                setLoading(false)

                showError(
                    t.message ?: "Unable to connect to the server."
                )
            }
        })
    }

    /**
     * A new dialog and a new set of views are inflated each time, so no input or toggle state
     * carries over between openings.
     */
    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(this).inflate(
            R.layout.dialog_change_password,
            null
        )

        val edtCurrentPassword =
            dialogView.findViewById<EditText>(R.id.edtCurrentPassword)

        val edtNewPassword =
            dialogView.findViewById<EditText>(R.id.edtNewPassword)

        val edtConfirmPassword =
            dialogView.findViewById<EditText>(R.id.edtConfirmPassword)

        val btnToggleCurrentPassword =
            dialogView.findViewById<ImageButton>(R.id.btnToggleCurrentPassword)

        val btnToggleNewPassword =
            dialogView.findViewById<ImageButton>(R.id.btnToggleNewPassword)

        val btnToggleConfirmPassword =
            dialogView.findViewById<ImageButton>(R.id.btnToggleConfirmPassword)

        val btnCancelPassword =
            dialogView.findViewById<MaterialButton>(R.id.btnCancelPassword)

        val btnSavePassword =
            dialogView.findViewById<MaterialButton>(R.id.btnSavePassword)

        // Each field gets its own toggle, and each toggle keeps its own visible or hidden flag.
        setupPasswordToggle(btnToggleCurrentPassword, edtCurrentPassword)
        setupPasswordToggle(btnToggleNewPassword, edtNewPassword)
        setupPasswordToggle(btnToggleConfirmPassword, edtConfirmPassword)

        // Because the dialog is not cancelable, back presses and outside taps do not close it. It
        // closes through Cancel, a 401 or a successful change.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // The transparent window background lets the inflated layout's own background be the one
        // that shows.
        dialog.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )

        btnCancelPassword.setOnClickListener {
            dialog.dismiss()
        }

        // This listener is on the layout's own button rather than a dialog button, so the dialog
        // stays open when validation fails. Checks run in order, and the first failure marks and
        // focuses its field. For example, a new password "abc" stops at the length rule before the
        // confirm field is examined.
        btnSavePassword.setOnClickListener {
            val currentPassword = edtCurrentPassword.text.toString()
            val newPassword = edtNewPassword.text.toString()
            val confirmPassword = edtConfirmPassword.text.toString()

            if (currentPassword.isBlank()) {
                edtCurrentPassword.error = "Enter current password."
                edtCurrentPassword.requestFocus()
                return@setOnClickListener
            }

            if (newPassword.isBlank()) {
                edtNewPassword.error = "Enter new password."
                edtNewPassword.requestFocus()
                return@setOnClickListener
            }

            if (newPassword.length < 6) {
                edtNewPassword.error =
                    "New password must contain at least 6 characters."

                edtNewPassword.requestFocus()
                return@setOnClickListener
            }

            if (confirmPassword.isBlank()) {
                edtConfirmPassword.error = "Confirm new password."
                edtConfirmPassword.requestFocus()
                return@setOnClickListener
            }

            if (newPassword != confirmPassword) {
                edtConfirmPassword.error = "Passwords do not match."
                edtConfirmPassword.requestFocus()
                return@setOnClickListener
            }

            // This runs last, so "secret1" entered in all three fields passes the earlier checks
            // and is rejected here.
            if (currentPassword == newPassword) {
                edtNewPassword.error =
                    "New password must be different from current password."

                edtNewPassword.requestFocus()
                return@setOnClickListener
            }

            changePassword(
                dialog = dialog,
                saveButton = btnSavePassword,
                currentPassword = currentPassword,
                newPassword = newPassword,
                confirmPassword = confirmPassword
            )
        }

        dialog.show()
    }

    /**
     * passwordVisible is a local captured by the click lambda, so it persists between taps and is
     * separate for each field. It starts as hidden.
     */
    private fun setupPasswordToggle(
        toggleButton: ImageButton,
        editText: EditText
    ) {
        var passwordVisible = false

        toggleButton.setOnClickListener {
            passwordVisible = !passwordVisible

            // Switches between the visible-password and the masked-password text variations.
            editText.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
            }

            // The icon shows the action the next tap will take: the visibility_off icon while the
            // text is shown.
            toggleButton.setImageResource(
                if (passwordVisible) {
                    R.drawable.ic_visibility_off
                } else {
                    R.drawable.ic_visibility
                }
            )

            // Resetting inputType can move the cursor, so it is placed back at the end of the
            // current text.
            editText.setSelection(editText.text.length)
        }
    }

    /**
     * Runs only after the dialog's validation has passed. The confirm value is sent to the server
     * along with the other two passwords.
     */
    private fun changePassword(
        dialog: AlertDialog,
        saveButton: MaterialButton,
        currentPassword: String,
        newPassword: String,
        confirmPassword: String
    ) {
        val studentId = sessionManager.getStudentId()
        val schoolId = sessionManager.getSchoolId()
        val token = sessionManager.getAuthorizationHeader()

        // This repeats the session check from loadProfile, so no request is made without valid ids
        // and a header.
        if (studentId <= 0 || schoolId <= 0 || token.isNullOrBlank()) {
            Toast.makeText(
                this,
                "Invalid login session. Please login again.",
                Toast.LENGTH_LONG
            ).show()

            sessionManager.clearSession()
            openLogin()
            return
        }

        // The button is disabled while the request is in flight to block repeat submits. Both
        // callbacks restore it before taking any other branch.
        saveButton.isEnabled = false
        saveButton.text = "Updating..."

        val call = ApiClient.apiService.changePassword(
            token,
            studentId,
            schoolId,
            currentPassword,
            newPassword,
            confirmPassword
        )

        call.enqueue(object : Callback<ChangePasswordResponse> {
            override fun onResponse(
                call: Call<ChangePasswordResponse>,
                response: Response<ChangePasswordResponse>
            ) {
                saveButton.isEnabled = true
                saveButton.text = "Update Password"

                // An expired session closes the dialog and returns to login.
                if (response.code() == 401) {
                    dialog.dismiss()

                    Toast.makeText(
                        this@ProfileActivity,
                        "Your login session has expired. Please login again.",
                        Toast.LENGTH_LONG
                    ).show()

                    sessionManager.clearSession()
                    openLogin()
                    return
                }

                // On a server error, a missing body or a body with success false, the dialog stays
                // open with its inputs so the user can retry.
                if (!response.isSuccessful) {
                    showError("Server error: ${response.code()}")
                    return
                }

                val body = response.body()

                if (body == null) {
                    showError("Empty response received from server.")
                    return
                }

                if (!body.success) {
                    showError(
                        body.message.ifBlank {
                            "Unable to change password."
                        }
                    )

                    return
                }

                // After a successful change the local session is cleared, so the user has to sign
                // in again, presumably with the new password.
                dialog.dismiss()

                Toast.makeText(
                    this@ProfileActivity,
                    body.message.ifBlank {
                        "Password changed successfully. Please login again."
                    },
                    Toast.LENGTH_LONG
                ).show()

                sessionManager.clearSession()
                openLogin()
            }

            override fun onFailure(
                call: Call<ChangePasswordResponse>,
                t: Throwable
            ) {
                saveButton.isEnabled = true
                saveButton.text = "Update Password"

                showError(
                    t.message ?: "Unable to connect to the server."
                )
            }
        })
    }

    /**
     * Dims the refresh button to 0.55 alpha and disables it, together with change password and
     * logout, while a fetch runs. All of them are restored when isLoading is false.
     */
    private fun setLoading(isLoading: Boolean) {
        btnRefresh.isEnabled = !isLoading
        btnRefresh.alpha = if (isLoading) 0.55f else 1f

        skeletonContainer.visibility =
            if (isLoading) View.VISIBLE else View.GONE

        profileContentContainer.visibility =
            if (isLoading) View.GONE else View.VISIBLE

        btnChangePassword.isEnabled = !isLoading
        btnLogout.isEnabled = !isLoading
    }

    private fun showError(message: String) {
        Toast.makeText(
            this,
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Logout only clears the local session and makes no server call.
     */
    private fun logout() {
        sessionManager.clearSession()
        openLogin()
    }

    /**
     * NEW_TASK combined with CLEAR_TASK starts login in a fresh task and removes this and the
     * earlier screens. finish() also closes this activity, so Back cannot return to the profile.
     */
    private fun openLogin() {
        val intent = Intent(this, LoginActivity::class.java)

        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }
}
