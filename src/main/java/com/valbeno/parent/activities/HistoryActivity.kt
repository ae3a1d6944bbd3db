/*
 * Shows a student's fee payment history for the signed-in parent. On creation it fills the header
 * from stored session values, then asks the API for history and switches between a pulsing
 * skeleton, the list, an empty state and an error state. loadHistory drives the flow, and its
 * callback ends in displayHistory or showError. Both of those stop the skeleton through
 * hideSkeleton and re-enable the refresh button that showLoading disabled. An invalid session, or
 * a server reply flagged for logout, clears the session and replaces the task with the login
 * screen.
 */
package com.valbeno.parent.activities

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.R
import com.valbeno.parent.adapters.HistoryAdapter
import com.valbeno.parent.api.ApiClient
import com.valbeno.parent.models.HistoryItem
import com.valbeno.parent.models.HistoryResponse
import com.valbeno.parent.session.SessionManager
import java.text.NumberFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var historyAdapter: HistoryAdapter

    private lateinit var btnBack: TextView
    private lateinit var btnRefresh: TextView

    private lateinit var txtSchoolName: TextView
    private lateinit var txtStudentName: TextView
    private lateinit var txtAdmissionNumber: TextView
    private lateinit var txtTotalPaid: TextView
    private lateinit var txtPaymentCount: TextView

    private lateinit var skeletonContainer: LinearLayout
    private lateinit var recyclerHistory: RecyclerView

    private lateinit var emptyState: LinearLayout
    private lateinit var txtEmptyTitle: TextView
    private lateinit var txtEmptyMessage: TextView

    private lateinit var errorState: LinearLayout
    private lateinit var txtErrorMessage: TextView
    private lateinit var btnRetry: TextView

    /**
     * The adapter holds this same list instance, so new data is loaded by clearing and refilling
     * it in place rather than reassigning it.
     */
    private val historyItems = mutableListOf<HistoryItem>()

    /**
     * Kept so that a new load can cancel the previous pulse and onDestroy can stop an animation
     * that repeats forever; null while no skeleton is showing.
     */
    private var skeletonAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        sessionManager = SessionManager(this)

        // Order matters: views are bound before the adapter, listeners and text use them, and
        // stored data is shown first so the header is filled while the request runs.
        initializeViews()
        setupRecyclerView()
        setupClickListeners()
        showStoredStudentData()
        loadHistory()
    }

    override fun onDestroy() {
        // The skeleton animator repeats infinitely, so it is cancelled here to stop it running on
        // a destroyed view.
        skeletonAnimator?.cancel()
        super.onDestroy()
    }

    private fun initializeViews() {
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)

        txtSchoolName = findViewById(R.id.txtSchoolName)
        txtStudentName = findViewById(R.id.txtStudentName)
        txtAdmissionNumber = findViewById(R.id.txtAdmissionNumber)
        txtTotalPaid = findViewById(R.id.txtTotalPaid)
        txtPaymentCount = findViewById(R.id.txtPaymentCount)

        skeletonContainer = findViewById(R.id.skeletonContainer)
        recyclerHistory = findViewById(R.id.recyclerHistory)

        emptyState = findViewById(R.id.emptyState)
        txtEmptyTitle = findViewById(R.id.txtEmptyTitle)
        txtEmptyMessage = findViewById(R.id.txtEmptyMessage)

        errorState = findViewById(R.id.errorState)
        txtErrorMessage = findViewById(R.id.txtErrorMessage)
        btnRetry = findViewById(R.id.btnRetry)
    }

    private fun setupRecyclerView() {
        historyAdapter = HistoryAdapter(historyItems)

        recyclerHistory.layoutManager =
            LinearLayoutManager(this)

        recyclerHistory.adapter = historyAdapter

        // Tells the RecyclerView its own size does not depend on adapter contents, so item changes
        // need not trigger a relayout of the view itself.
        recyclerHistory.setHasFixedSize(true)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Refresh and retry both rerun the whole load. showLoading disables refresh and hides the
        // error state holding retry, so neither can start a second request while one is pending.
        btnRefresh.setOnClickListener {
            loadHistory()
        }

        btnRetry.setOnClickListener {
            loadHistory()
        }
    }

    private fun showStoredStudentData() {
        val schoolName = sessionManager.getSchoolName()
        val studentName = sessionManager.getStudentName()
        val admissionNumber = sessionManager.getAdmissionNumber()

        // Blank stored values fall back to placeholders, e.g. "" or "  " becomes "School".
        txtSchoolName.text = schoolName.ifBlank { "School" }
        txtStudentName.text = studentName.ifBlank { "Student" }
        txtAdmissionNumber.text =
            "Admission No: ${admissionNumber.ifBlank { "-" }}"
    }

    private fun loadHistory() {
        val studentId = sessionManager.getStudentId()
        val schoolId = sessionManager.getSchoolId()
        val token = sessionManager.getAuthorizationHeader()

        // Non-positive IDs or a missing or blank token make the session unusable. No request is
        // sent, and the early return comes before showLoading, so the skeleton never starts.
        if (
            studentId <= 0L ||
            schoolId <= 0L ||
            token.isNullOrBlank()
        ) {
            Toast.makeText(
                this,
                "Invalid session. Please login again.",
                Toast.LENGTH_LONG
            ).show()

            sessionManager.clearSession()
            openLogin()
            return
        }

        showLoading()

        ApiClient.apiService
            .getParentHistory(
                authorization = token,
                studentId = studentId,
                schoolId = schoolId
            )
            .enqueue(object : Callback<HistoryResponse> {
                override fun onResponse(
                    call: Call<HistoryResponse>,
                    response: Response<HistoryResponse>
                ) {
                    // A non-2xx status, e.g. 401, shows "Server error: 401"; the logout flag is
                    // only checked when the HTTP call itself succeeded.
                    if (!response.isSuccessful) {
                        showError("Server error: ${response.code()}")
                        return
                    }

                    val body = response.body()

                    if (body == null) {
                        showError("Empty response received from server.")
                        return
                    }

                    // success=false with logout=true ends the session, and hideSkeleton stops the
                    // pulse before leaving. Otherwise the server message, or a default when it is
                    // blank, goes to the error state.
                    if (!body.success) {
                        if (body.logout) {
                            hideSkeleton()

                            Toast.makeText(
                                this@HistoryActivity,
                                body.message.ifBlank {
                                    "Your session has expired."
                                },
                                Toast.LENGTH_LONG
                            ).show()

                            sessionManager.clearSession()
                            openLogin()
                            return
                        }

                        showError(
                            body.message.ifBlank {
                                "Unable to load payment history."
                            }
                        )

                        return
                    }

                    displayHistory(body)
                }

                override fun onFailure(
                    call: Call<HistoryResponse>,
                    throwable: Throwable
                ) {
                    // Covers failures to get or read a response; the throwable's message is shown
                    // as is, with a default when it is null.
                    showError(
                        throwable.message
                            ?: "Unable to connect to the server."
                    )
                }
            })
    }

    private fun displayHistory(response: HistoryResponse) {
        hideSkeleton()
        errorState.visibility = View.GONE

        val student = response.student
        val summary = response.summary
        val history = response.history

        // Each header field prefers the server value and falls back to the stored one when student
        // is null or the field is null or blank. For example, fullName "" shows the stored name.
        // The stored value is used as is here, without the placeholders showStoredStudentData
        // applies.
        txtSchoolName.text =
            student?.schoolName?.ifBlank {
                sessionManager.getSchoolName()
            } ?: sessionManager.getSchoolName()

        txtStudentName.text =
            student?.fullName?.ifBlank {
                sessionManager.getStudentName()
            } ?: sessionManager.getStudentName()

        txtAdmissionNumber.text =
            "Admission No: ${
                student?.admissionNumber?.ifBlank {
                    sessionManager.getAdmissionNumber()
                } ?: sessionManager.getAdmissionNumber()
            }"

        // A missing summary shows a total of zero rather than keeping the earlier text.
        txtTotalPaid.text =
            formatCurrency(
                summary?.totalPaid ?: 0L
            )

        // The count comes from the summary when present, otherwise from the response's top-level
        // count.
        txtPaymentCount.text =
            (summary?.paymentCount ?: response.count).toString()

        historyItems.clear()
        historyItems.addAll(history)
        // The whole list is replaced at once, so a full data-set change notification is used.
        historyAdapter.notifyDataSetChanged()

        if (history.isEmpty()) {
            recyclerHistory.visibility = View.GONE
            emptyState.visibility = View.VISIBLE

            txtEmptyTitle.text = "No Payment History"
            txtEmptyMessage.text =
                "No fee payments have been recorded for this student yet."

            // Alpha is reset to 0 before fading in over 250 ms, so the fade replays on every empty
            // result.
            emptyState.alpha = 0f

            emptyState.animate()
                .alpha(1f)
                .setDuration(250)
                .start()
        } else {
            emptyState.visibility = View.GONE
            recyclerHistory.visibility = View.VISIBLE

            // The list starts transparent and 24 pixels lower, then slides up and fades in over
            // 350 ms.
            recyclerHistory.alpha = 0f
            recyclerHistory.translationY = 24f

            recyclerHistory.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(350)
                .start()
        }

        // Matches showError: whichever of the two ends a load, refresh becomes usable again.
        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1f
    }

    private fun showLoading() {
        recyclerHistory.visibility = View.GONE
        emptyState.visibility = View.GONE
        errorState.visibility = View.GONE

        skeletonContainer.visibility = View.VISIBLE

        // Any running pulse is cancelled before a new one is created, so repeated loads do not
        // stack animators on the same view.
        skeletonAnimator?.cancel()

        // Pulse the skeleton placeholder until the data arrives
        skeletonAnimator =
            ObjectAnimator.ofFloat(
                skeletonContainer,
                View.ALPHA,
                0.45f,
                1f
            ).apply {
                // Each half-cycle takes 720 ms. REVERSE with INFINITE moves alpha 0.45 to 1 and
                // back until hideSkeleton cancels it.
                duration = 720
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                start()
            }

        btnRefresh.isEnabled = false
        btnRefresh.alpha = 0.5f
    }

    private fun hideSkeleton() {
        skeletonAnimator?.cancel()
        skeletonAnimator = null

        // Cancelling leaves alpha at whatever mid-pulse value it had, e.g. 0.6, so it is restored
        // to fully opaque.
        skeletonContainer.alpha = 1f
        skeletonContainer.visibility = View.GONE
    }

    private fun showError(message: String) {
        // The single exit for HTTP errors, empty bodies, server failures and connection failures;
        // it always stops the skeleton first.
        hideSkeleton()

        recyclerHistory.visibility = View.GONE
        emptyState.visibility = View.GONE
        errorState.visibility = View.VISIBLE

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1f

        txtErrorMessage.text = message

        errorState.alpha = 0f

        errorState.animate()
            .alpha(1f)
            .setDuration(250)
            .start()
    }

    /**
     * A Long has no fraction, so the result is a whole number grouped by en-PK rules with "Rs. "
     * in front.
     */
    private fun formatCurrency(amount: Long): String {
        val locale = Locale("en", "PK")
        val formatter = NumberFormat.getNumberInstance(locale)

        return "Rs. ${formatter.format(amount)}"
    }

    private fun openLogin() {
        val intent =
            Intent(
                this,
                LoginActivity::class.java
            ).apply {
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login cannot
                // return to this screen; finish() also ends this activity.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

        startActivity(intent)
        finish()
    }
}
