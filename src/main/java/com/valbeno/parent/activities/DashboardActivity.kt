/*
 * Shows a parent's dashboard for one student. onCreate fills a few header views from values saved
 * in SessionManager and starts a pulsing placeholder. Each onResume then requests the dashboard
 * from the backend through ApiClient, using the stored student id, school id and authorization
 * header. A successful reply fills student details, fee totals and counts, an optional progress
 * ring, next-due details and a notification badge, then fades the content in. A failed or rejected
 * reply hides the placeholder and shows a toast, while a missing session or a reply flagged for
 * logout clears the session and restarts the task at the login screen.
 */
package com.valbeno.parent.activities

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.valbeno.parent.R
import com.valbeno.parent.api.ApiClient
import com.valbeno.parent.models.DashboardResponse
import com.valbeno.parent.session.SessionManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    /**
     * The infinite pulse on the placeholder, or null while none runs. showSkeleton replaces it,
     * hideSkeleton cancels and clears it, and onDestroy cancels it so the repeat does not outlive
     * the screen.
     */
    private var skeletonAnimator: ObjectAnimator? = null

    /**
     * dashboardContent and skeletonContainer are switched as a pair by showSkeleton and
     * hideSkeleton, so only one of them is visible at a time.
     */
    private lateinit var dashboardContent: View
    private lateinit var skeletonContainer: View

    private lateinit var imgSchoolLogo: ImageView

    private lateinit var txtGreeting: TextView
    private lateinit var txtSchoolName: TextView
    private lateinit var txtSessionName: TextView

    private lateinit var txtStudentName: TextView
    private lateinit var txtAdmissionNumber: TextView
    private lateinit var txtClassSection: TextView
    private lateinit var txtStudentStatus: TextView

    private lateinit var txtOutstandingAmount: TextView
    private lateinit var txtOutstandingStatus: TextView
    private lateinit var txtOutstandingMessage: TextView

    private lateinit var txtUnpaidCount: TextView
    private lateinit var txtPartialCount: TextView
    private lateinit var txtPaidCount: TextView
    private lateinit var txtReceiptCount: TextView

    private lateinit var cardOutstanding: MaterialCardView
    private lateinit var cardVouchers: LinearLayout
    private lateinit var cardPayments: LinearLayout
    private lateinit var cardReceipts: LinearLayout
    private lateinit var cardProfile: LinearLayout

    private lateinit var navDashboard: LinearLayout
    private lateinit var navVouchers: LinearLayout
    private lateinit var navPayments: LinearLayout
    private lateinit var navProfile: LinearLayout

    private lateinit var btnNotifications: View
    private lateinit var txtNotificationBadge: TextView
    private lateinit var btnLogout: TextView

    /**
     * bindViews must run first, because every later step reads the lateinit view fields and would
     * throw if they were still unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dashboard)

        sessionManager = SessionManager(this)

        bindViews()
        bindClicks()
        showStoredData()
        // onResume runs right after this and calls showSkeleton again through loadDashboard;
        // showSkeleton cancels the earlier animator, so the two calls never stack two pulses.
        showSkeleton()
    }

    override fun onResume() {
        super.onResume()

        /*
         * Reload dashboard data from the backend whenever
         * the activity returns to the foreground.
         */
        loadDashboard()
    }

    /**
     * cancel stops the infinitely repeating animator, which would otherwise keep running against
     * skeletonContainer.
     */
    override fun onDestroy() {
        skeletonAnimator?.cancel()
        super.onDestroy()
    }

    /**
     * Only views read on every load are held in fields; the optional fee and progress views are
     * looked up by name at display time.
     */
    private fun bindViews() {
        dashboardContent = findViewById(R.id.dashboardContent)
        skeletonContainer = findViewById(R.id.skeletonContainer)

        imgSchoolLogo = findViewById(R.id.imgSchoolLogo)

        txtGreeting = findViewById(R.id.txtGreeting)
        txtSchoolName = findViewById(R.id.txtSchoolName)
        txtSessionName = findViewById(R.id.txtSessionName)

        txtStudentName = findViewById(R.id.txtStudentName)
        txtAdmissionNumber = findViewById(R.id.txtAdmissionNumber)
        txtClassSection = findViewById(R.id.txtClassSection)
        txtStudentStatus = findViewById(R.id.txtStudentStatus)

        txtOutstandingAmount = findViewById(R.id.txtOutstandingAmount)
        txtOutstandingStatus = findViewById(R.id.txtOutstandingStatus)
        txtOutstandingMessage = findViewById(R.id.txtOutstandingMessage)

        txtUnpaidCount = findViewById(R.id.txtUnpaidCount)
        txtPartialCount = findViewById(R.id.txtPartialCount)
        txtPaidCount = findViewById(R.id.txtPaidCount)
        txtReceiptCount = findViewById(R.id.txtReceiptCount)

        cardOutstanding = findViewById(R.id.cardOutstanding)
        cardVouchers = findViewById(R.id.cardVouchers)
        cardPayments = findViewById(R.id.cardPayments)
        cardReceipts = findViewById(R.id.cardReceipts)
        cardProfile = findViewById(R.id.cardProfile)

        navDashboard = findViewById(R.id.navDashboard)
        navVouchers = findViewById(R.id.navVouchers)
        navPayments = findViewById(R.id.navPayments)
        navProfile = findViewById(R.id.navProfile)

        btnNotifications = findViewById(R.id.btnNotifications)
        txtNotificationBadge = findViewById(R.id.txtNotificationBadge)
        btnLogout = findViewById(R.id.btnLogout)
    }

    /**
     * Several targets share a destination: the outstanding card, the vouchers card and the
     * vouchers tab all open the voucher screen.
     */
    private fun bindClicks() {
        cardOutstanding.setOnClickListener {
            openVouchers()
        }

        cardVouchers.setOnClickListener {
            openVouchers()
        }

        cardPayments.setOnClickListener {
            openHistory()
        }

        cardReceipts.setOnClickListener {
            openReceipts()
        }

        cardProfile.setOnClickListener {
            openProfile()
        }

        // The dashboard tab reloads this screen in place instead of starting another copy of it.
        navDashboard.setOnClickListener {
            loadDashboard()
        }

        navVouchers.setOnClickListener {
            openVouchers()
        }

        navPayments.setOnClickListener {
            openHistory()
        }

        navProfile.setOnClickListener {
            openProfile()
        }

        btnNotifications.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    NotificationActivity::class.java
                )
            )
        }

        // The session is cleared before openLogin, so the stored ids and token are gone before the
        // task is replaced.
        btnLogout.setOnClickListener {
            sessionManager.clearSession()
            openLogin()
        }
    }

    /**
     * Fills views from stored session values so names appear before the network reply;
     * displayDashboard later overwrites the same views and falls back to these stored values when
     * the reply leaves them blank.
     */
    private fun showStoredData() {
        txtGreeting.text = currentGreeting()

        txtSchoolName.text =
            sessionManager.getSchoolName()

        txtStudentName.text =
            sessionManager.getStudentName()

        val admissionNumber =
            sessionManager.getAdmissionNumber()

        // A blank stored admission number shows as a dash here, but displayDashboard's fallback
        // uses the raw stored value, so a value that is blank in both places shows as empty text.
        txtAdmissionNumber.text =
            admissionNumber.ifBlank { "-" }
    }

    private fun loadDashboard() {
        showSkeleton()

        val studentId =
            sessionManager.getStudentId()

        val schoolId =
            sessionManager.getSchoolId()

        val token =
            sessionManager.getAuthorizationHeader()

        // A non-positive id or a null or blank header counts as no usable session; the return
        // stops the request from being sent.
        if (studentId <= 0 || schoolId <= 0 || token.isNullOrBlank()) {
            hideSkeleton()
            sessionManager.clearSession()
            openLogin()
            return
        }

        // enqueue runs the call off the main thread, and Retrofit on Android delivers both
        // callbacks on the main thread, which is why they touch views directly.
        ApiClient.apiService.getParentDashboard(
            token,
            studentId,
            schoolId
        ).enqueue(object : Callback<DashboardResponse> {

            override fun onResponse(
                call: Call<DashboardResponse>,
                response: Response<DashboardResponse>
            ) {
                // Retrofit leaves body() null for non-2xx replies and for empty bodies, so both
                // cases take the generic error branch below.
                val dashboard = response.body()

                if (response.isSuccessful && dashboard != null) {
                    if (dashboard.success) {
                        displayDashboard(dashboard)
                    } else {
                        hideSkeleton()

                        // The logout flag wins over the message; the return skips the error toast,
                        // so the user goes straight to login.
                        if (dashboard.logout) {
                            sessionManager.clearSession()
                            openLogin()
                            return
                        }

                        showError(
                            dashboard.message.ifBlank {
                                "Unable to load dashboard."
                            }
                        )
                    }
                } else {
                    hideSkeleton()
                    showError("Unable to load dashboard.")
                }
            }

            // Reached when the request cannot complete or the reply cannot be converted; the
            // throwable may carry no message, hence the fallback text.
            override fun onFailure(
                call: Call<DashboardResponse>,
                throwable: Throwable
            ) {
                hideSkeleton()

                showError(
                    throwable.message
                        ?: "Unable to connect to the server."
                )
            }
        })
    }

    /**
     * Every nested block of the reply may be null. Text falls back to stored session values or
     * fixed labels, and numbers fall back to 0. The placeholder is hidden only after all views are
     * set.
     */
    private fun displayDashboard(response: DashboardResponse) {
        val student = response.student
        val fees = response.fees
        val payments = response.payments
        val nextDue = response.nextDue

        // takeIf turns a blank server string into null, so a blank value falls back exactly like a
        // missing one.
        txtSchoolName.text =
            student?.schoolName
                ?.takeIf { it.isNotBlank() }
                ?: sessionManager.getSchoolName()

        txtSessionName.text =
            student?.sessionName
                ?.takeIf { it.isNotBlank() }
                ?: "No active session"

        txtStudentName.text =
            student?.fullName
                ?.takeIf { it.isNotBlank() }
                ?: sessionManager.getStudentName()

        txtAdmissionNumber.text =
            student?.admissionNumber
                ?.takeIf { it.isNotBlank() }
                ?: sessionManager.getAdmissionNumber()

        txtClassSection.text =
            student?.classSection
                ?.takeIf { it.isNotBlank() }
                ?: "Not assigned"

        txtGreeting.text = currentGreeting()

        // Set unconditionally; no field of the reply affects this label.
        txtStudentStatus.text = "● Active"

        val logoUrl =
            student?.logoUrl
                ?.trim()
                .orEmpty()

        // The launcher icon is set first, so an earlier logo is not left showing while Coil loads
        // the new one into the same view.
        if (logoUrl.isNotEmpty()) {
            imgSchoolLogo.setImageResource(
                R.mipmap.ic_launcher
            )

            val request =
                ImageRequest.Builder(imgSchoolLogo.context)
                    .data(logoUrl)
                    .target(imgSchoolLogo)
                    .build()

            SingletonImageLoader.get(imgSchoolLogo.context)
                .enqueue(request)
        } else {
            imgSchoolLogo.setImageResource(
                R.mipmap.ic_launcher
            )
        }

        // A missing fees block gives 0 outstanding, which selects the up-to-date branches below.
        val outstanding =
            fees?.outstanding ?: 0L

        txtOutstandingAmount.text =
            formatCurrency(outstanding)

        // The branches are checked in order. For example, outstanding 5000 with partialCount 2
        // gives "Partially paid", and with partialCount 0 gives "Payment due".
        txtOutstandingStatus.text =
            when {
                outstanding <= 0L ->
                    "Up to date"

                // A missing fees block counts as no partial vouchers. The outstanding check above
                // runs first, so a partial count never shows while nothing is owed.
                (fees?.partialCount ?: 0) > 0 ->
                    "Partially paid"

                else ->
                    "Payment due"
            }

        // Uses the same three conditions as the status label, so the two must be kept in step when
        // either changes.
        txtOutstandingMessage.text =
            when {
                outstanding <= 0L ->
                    "All fee payments are up to date"

                (fees?.partialCount ?: 0) > 0 ->
                    "A partial balance is still pending"

                else ->
                    "Tap to review outstanding vouchers"
            }

        txtUnpaidCount.text =
            (fees?.unpaidCount ?: 0).toString()

        txtPartialCount.text =
            (fees?.partialCount ?: 0).toString()

        txtPaidCount.text =
            (fees?.paidCount ?: 0).toString()

        txtReceiptCount.text =
            (payments?.receiptCount ?: 0).toString()

        val totalFees =
            fees?.totalPayable ?: 0L

        // Prefers the payments total, then the fees paid amount, then 0.
        val receivedAmount =
            payments?.totalReceived
                ?: fees?.paidAmount
                ?: 0L

        // Worked example: 10000 received of 40000 gives 25. 1 of 3 gives 33.33, which rounds to
        // 33. Receiving more than the total is clamped to 100, and a zero total gives 0 instead of
        // dividing by zero.
        val progressPercent =
            if (totalFees > 0L) {
                ((receivedAmount.toDouble() / totalFees.toDouble()) * 100.0)
                    .coerceIn(0.0, 100.0)
                    .roundToInt()
            } else {
                0
            }

        // Each list holds alternative id names; only the first name that resolves to an id
        // resource is written.
        setOptionalText(
            listOf(
                "txtTotalFees",
                "txtTotalFee",
                "txtProgressTotal"
            ),
            formatCurrency(totalFees)
        )

        setOptionalText(
            listOf(
                "txtPaidAmount",
                "txtPaidFees",
                "txtProgressPaid"
            ),
            formatCurrency(receivedAmount)
        )

        setOptionalText(
            listOf(
                "txtRemainingAmount",
                "txtRemainingFees",
                "txtProgressRemaining"
            ),
            formatCurrency(outstanding)
        )

        setOptionalText(
            listOf(
                "txtProgressPercentage",
                "txtProgressPercent",
                "txtFeeProgressPercent"
            ),
            "$progressPercent%"
        )

        setOptionalProgress(
            listOf(
                "progressFees",
                "feeProgressBar",
                "progressFee",
                "progressFeePayment",
                "progressPayment"
            ),
            progressPercent
        )

        // The date text is shown as received, only trimmed; a blank or missing date shows "No due
        // date".
        val dueDate =
            nextDue?.dueDate
                ?.trim()
                .orEmpty()

        val dueAmount =
            nextDue?.amount ?: 0L

        val dueVoucherCount =
            nextDue?.voucherCount ?: 0

        setOptionalText(
            listOf(
                "txtNextDueDate",
                "txtDueDate"
            ),
            dueDate.ifBlank {
                "No due date"
            }
        )

        setOptionalText(
            listOf(
                "txtNextDueAmount",
                "txtDueAmount"
            ),
            formatCurrency(dueAmount)
        )

        // Picks singular or plural wording: 0 gives "No vouchers due", 1 gives "1 voucher due",
        // and 3 gives "3 vouchers due".
        setOptionalText(
            listOf(
                "txtDueVoucherCount",
                "txtNextDueVoucherCount",
                "txtVoucherDueCount",
                "txtNextDueMessage"
            ),
            when {
                dueVoucherCount == 0 ->
                    "No vouchers due"

                dueVoucherCount == 1 ->
                    "1 voucher due"

                else ->
                    "$dueVoucherCount vouchers due"
            }
        )

        val unreadNotificationCount =
            response.unreadNotifications

        // A count of zero or less hides the badge; above 99 the text is capped, so 150 shows
        // "99+".
        txtNotificationBadge.visibility =
            if (unreadNotificationCount > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }

        txtNotificationBadge.text =
            if (unreadNotificationCount > 99) {
                "99+"
            } else {
                unreadNotificationCount.toString()
            }

        // hideSkeleton makes the content visible first; alpha 0 and a 16-pixel downward offset are
        // then set so the animation starts from transparent and slides up into place.
        hideSkeleton()

        dashboardContent.alpha = 0f
        dashboardContent.translationY = 16f

        dashboardContent.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(350)
            .start()
    }

    /**
     * getIdentifier returns 0 when no id resource has that name, so such names are skipped. The
     * loop stops at the first name that resolves, even if that view is absent from this layout, in
     * which case the safe call writes nothing.
     */
    private fun setOptionalText(
        possibleIds: List<String>,
        value: String
    ) {
        for (idName in possibleIds) {
            val id =
                resources.getIdentifier(
                    idName,
                    "id",
                    packageName
                )

            if (id == 0) {
                continue
            }

            findViewById<TextView?>(id)?.text =
                value

            return
        }
    }

    /**
     * Resolves names the same way as setOptionalText and applies the value to the first resolved
     * indicator only.
     */
    private fun setOptionalProgress(
        possibleIds: List<String>,
        value: Int
    ) {
        for (idName in possibleIds) {
            val id =
                resources.getIdentifier(
                    idName,
                    "id",
                    packageName
                )

            if (id == 0) {
                continue
            }

            val indicator =
                findViewById<CircularProgressIndicator>(id)

            // The value is clamped to 0..100, and true animates the change from the current
            // progress.
            indicator.setProgressCompat(
                value.coerceIn(0, 100),
                true
            )

            // Four colour bands, using the unclamped value: below 25, below 50, below 75, and the
            // rest. For example, 60 takes the third colour.
            val color = when {
                value < 25 ->
                    Color.parseColor("#DC2626")

                value < 50 ->
                    Color.parseColor("#F97316")

                value < 75 ->
                    Color.parseColor("#EAB308")

                else ->
                    Color.parseColor("#16A34A")
            }

            indicator.setIndicatorColor(color)

            return
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the content's layout space while the placeholder shows.
     */
    private fun showSkeleton() {
        dashboardContent.visibility =
            View.INVISIBLE

        skeletonContainer.visibility =
            View.VISIBLE

        // Cancels any pulse still running, because repeated calls from onCreate, onResume and the
        // dashboard tab would otherwise animate the same property twice.
        skeletonAnimator?.cancel()

        // Fades the placeholder between 0.45 and full opacity over 750 ms, reversing on each
        // repeat, until it is cancelled.
        skeletonAnimator =
            ObjectAnimator.ofFloat(
                skeletonContainer,
                View.ALPHA,
                0.45f,
                1f
            ).apply {
                duration = 750
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
    }

    /**
     * Can run when no animator exists; the null-safe cancel then does nothing.
     */
    private fun hideSkeleton() {
        skeletonAnimator?.cancel()
        skeletonAnimator = null

        // A cancelled pulse can stop at any partial opacity, so opacity is reset to full for the
        // next time the placeholder is shown.
        skeletonContainer.alpha = 1f

        skeletonContainer.visibility =
            View.GONE

        dashboardContent.visibility =
            View.VISIBLE
    }

    /**
     * Uses the device's local hour. Hours 5 to 11 give morning and 12 to 16 give afternoon;
     * everything else, from 17 to 4 across midnight, gives evening. For example, 16:59 still reads
     * afternoon.
     */
    private fun currentGreeting(): String {
        val hour =
            Calendar.getInstance()
                .get(Calendar.HOUR_OF_DAY)

        return when (hour) {
            in 5..11 ->
                "Good Morning"

            in 12..16 ->
                "Good Afternoon"

            else ->
                "Good Evening"
        }
    }

    /**
     * Whole amounts only: a Long is grouped using the English-Pakistan locale rules and prefixed
     * with "Rs. ". A new formatter is built on each call.
     */
    private fun formatCurrency(
        amount: Long
    ): String {
        val formatter =
            NumberFormat.getNumberInstance(
                Locale("en", "PK")
            )

        return "Rs. ${formatter.format(amount)}"
    }

    /**
     * A long toast is the only error display; the screen keeps whatever content it already showed.
     */
    private fun showError(message: String) {
        Toast.makeText(
            this,
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The open methods start plain intents, so this screen stays on the back stack and reloads in
     * onResume on return.
     */
    private fun openVouchers() {
        startActivity(
            Intent(
                this,
                VoucherActivity::class.java
            )
        )
    }

    private fun openHistory() {
        startActivity(
            Intent(
                this,
                HistoryActivity::class.java
            )
        )
    }

    private fun openReceipts() {
        startActivity(
            Intent(
                this,
                ReceiptActivity::class.java
            )
        )
    }

    private fun openProfile() {
        startActivity(
            Intent(
                this,
                ProfileActivity::class.java
            )
        )
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from login
     * cannot return to the dashboard; finish also ends this instance.
     */
    private fun openLogin() {
        val intent =
            Intent(
                this,
                LoginActivity::class.java
            ).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

        startActivity(intent)
        finish()
    }
}
