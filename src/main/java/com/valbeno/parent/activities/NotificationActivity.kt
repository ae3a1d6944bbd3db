/*
 * Shows the parent's notification list for the student and school stored in the session, fetched
 * through one Retrofit call. onCreate sets up the views, the adapter and the listeners before the
 * first load, so those lateinit fields are ready when loadNotifications runs. Each load cancels
 * the previous call, shows the skeleton and disables refresh. The callback then ends in either
 * displayNotifications or showError, and both re-enable refresh. The back button, system back and
 * a successful load all set RESULT_OK, and onDestroy cancels any call still in flight.
 */
package com.valbeno.parent.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.R
import com.valbeno.parent.adapters.NotificationAdapter
import com.valbeno.parent.api.ApiClient
import com.valbeno.parent.models.NotificationResponse
import com.valbeno.parent.session.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationActivity : AppCompatActivity() {
    private lateinit var sessionManager: SessionManager
    private lateinit var notificationAdapter: NotificationAdapter

    /**
     * Holds only the latest request so that a refresh or onDestroy can cancel it; it stays null
     * until a load passes the session check.
     */
    private var notificationCall: Call<NotificationResponse>? = null

    private lateinit var btnBack: View
    private lateinit var btnRefresh: View

    private lateinit var txtNotificationSubtitle: TextView

    private lateinit var skeletonContainer: LinearLayout
    private lateinit var recyclerNotifications: RecyclerView
    private lateinit var emptyState: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        sessionManager = SessionManager(this)

        initializeViews()
        setupRecyclerView()
        setupClickListeners()

        // Sends system back through the same path as btnBack, so the caller gets RESULT_OK either
        // way.
        onBackPressedDispatcher.addCallback(this) {
            closeNotifications()
        }

        loadNotifications()
    }

    private fun initializeViews() {
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)

        txtNotificationSubtitle = findViewById(R.id.txtNotificationSubtitle)

        skeletonContainer = findViewById(R.id.skeletonContainer)
        recyclerNotifications = findViewById(R.id.recyclerNotifications)
        emptyState = findViewById(R.id.emptyState)
    }

    private fun setupRecyclerView() {
        notificationAdapter = NotificationAdapter()

        recyclerNotifications.layoutManager = LinearLayoutManager(this)
        recyclerNotifications.adapter = notificationAdapter
        recyclerNotifications.setHasFixedSize(true)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            closeNotifications()
        }

        btnRefresh.setOnClickListener {
            loadNotifications()
        }
    }

    private fun loadNotifications() {
        val token = sessionManager.getAuthorizationHeader()
        val studentId = sessionManager.getStudentId()
        val schoolId = sessionManager.getSchoolId()

        // An id of zero or below counts as unset, and any missing value closes the screen instead
        // of sending a request.
        if (token.isNullOrBlank() || studentId <= 0L || schoolId <= 0L) {
            Toast.makeText(
                this,
                "Parent login session is missing. Please log in again.",
                Toast.LENGTH_LONG
            ).show()

            finish()
            return
        }

        showLoading()

        // Cancelling first stops a late reply from an earlier tap from overwriting this one; that
        // older call's onFailure sees isCanceled and returns without a toast.
        notificationCall?.cancel()

        notificationCall = ApiClient
            .apiService
            .getParentNotifications(token, studentId, schoolId)

        notificationCall?.enqueue(object : Callback<NotificationResponse> {
            override fun onResponse(
                call: Call<NotificationResponse>,
                response: Response<NotificationResponse>
            ) {
                // The reply can arrive while the activity is closing, and touching its views then
                // is skipped.
                if (isFinishing || isDestroyed) {
                    return
                }

                // A non-2xx status is shown with its code, so a 401 reply produces "Unable to load
                // notifications. Error 401."
                if (!response.isSuccessful) {
                    showError("Unable to load notifications. Error ${response.code()}.")
                    return
                }

                val body = response.body()

                if (body == null) {
                    showError("Empty response received from server.")
                    return
                }

                // A request can succeed at the HTTP level yet be refused by the server's success
                // flag; a blank server message falls back to the generic text.
                if (!body.success) {
                    showError(
                        body.message.ifBlank {
                            "Unable to load notifications."
                        }
                    )
                    return
                }

                displayNotifications(body)
            }

            override fun onFailure(
                call: Call<NotificationResponse>,
                t: Throwable
            ) {
                // Cancelled calls arrive here from a refresh or from onDestroy and are not
                // user-facing errors, so no toast is shown.
                if (call.isCanceled || isFinishing || isDestroyed) {
                    return
                }

                showError(
                    t.localizedMessage
                        ?: "Unable to connect to the server."
                )
            }
        })
    }

    private fun displayNotifications(response: NotificationResponse) {
        val notifications = response.notifications

        // One item gives "1 notification" and three give "3 notifications"; an empty list keeps
        // the generic subtitle.
        txtNotificationSubtitle.text = if (notifications.isEmpty()) {
            "School updates and fee alerts"
        } else {
            "${notifications.size} notification${if (notifications.size == 1) "" else "s"}"
        }

        notificationAdapter.submitList(notifications)

        skeletonContainer.visibility = View.GONE
        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1f

        if (notifications.isEmpty()) {
            recyclerNotifications.visibility = View.GONE
            emptyState.visibility = View.VISIBLE
        } else {
            emptyState.visibility = View.GONE
            recyclerNotifications.visibility = View.VISIBLE
        }

        // The caller gets RESULT_OK as soon as a list has been shown, not only when the screen is
        // closed.
        setResult(Activity.RESULT_OK)
    }

    private fun showLoading() {
        skeletonContainer.visibility = View.VISIBLE
        recyclerNotifications.visibility = View.GONE
        emptyState.visibility = View.GONE

        btnRefresh.isEnabled = false
        btnRefresh.alpha = 0.5f
    }

    private fun showError(message: String) {
        skeletonContainer.visibility = View.GONE
        recyclerNotifications.visibility = View.GONE
        // Errors reuse the empty-state panel, so only the subtitle set below tells a failure apart
        // from an empty list.
        emptyState.visibility = View.VISIBLE

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1f

        txtNotificationSubtitle.text = "Unable to load notifications"

        Toast.makeText(
            this,
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    private fun closeNotifications() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Cancelling here keeps the callback from touching a destroyed activity, and onFailure ignores
     * the resulting cancellation.
     */
    override fun onDestroy() {
        notificationCall?.cancel()

        super.onDestroy()
    }
}
