/*
 * Fetches the logged-in student's fee vouchers from a Retrofit service and switches one screen
 * among four states: a loading skeleton, the voucher list, an empty state and an error state.
 * onCreate sets up the session, the API, the views and the adapter, then calls loadVouchers. That
 * method checks the session ids and authorization header before enqueuing the request, and the
 * callback ends in showVouchers, showEmpty or showError. Each of those hides the skeleton and
 * re-enables the refresh button that showLoading disabled. The skeletonAnimator field is shared by
 * showLoading, hideSkeleton and onDestroy. Tapping view or download on a voucher resolves its link
 * to an absolute URL and opens PdfViewerActivity with a title and file name built from the
 * voucher's month fields.
 */
package com.valbeno.parent.activities

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valbeno.parent.R
import com.valbeno.parent.adapters.VoucherAdapter
import com.valbeno.parent.api.ApiService
import com.valbeno.parent.models.Voucher
import com.valbeno.parent.models.VoucherResponse
import com.valbeno.parent.session.SessionManager
import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VoucherActivity : AppCompatActivity() {

    companion object {
        /**
         * Read from the JVM system property eyp.base_url, with a fallback default. It serves both
         * as the Retrofit root and as the root for relative voucher links. Retrofit's builder
         * rejects a base URL whose path does not end in a slash, so an override must keep it.
         */
        private val BASE_URL = System.getProperty("eyp.base_url", "https://fees-portal.example/fees/")
    }

    private lateinit var sessionManager: SessionManager
    private lateinit var apiService: ApiService
    private lateinit var voucherAdapter: VoucherAdapter

    private lateinit var btnBack: TextView
    private lateinit var btnRefresh: TextView
    private lateinit var txtStudentName: TextView
    private lateinit var txtAdmissionNumber: TextView
    private lateinit var recyclerVouchers: RecyclerView
    private lateinit var skeletonContainer: LinearLayout
    private lateinit var emptyState: LinearLayout
    private lateinit var errorState: LinearLayout
    private lateinit var txtErrorMessage: TextView
    private lateinit var btnRetry: MaterialButton

    /**
     * Holds the running pulse animation so it can be cancelled before a new one starts, when a
     * result arrives, and in onDestroy. It is null whenever no load is showing.
     */
    private var skeletonAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_voucher)

        sessionManager = SessionManager(this)

        // Order matters: apiService must exist before loadVouchers, and initializeViews must run
        // before the recycler, student-info and listener steps because they dereference the
        // lateinit views.
        initializeApi()
        initializeViews()
        initializeRecyclerView()
        setStudentInformation()
        setClickListeners()

        loadVouchers()
    }

    override fun onDestroy() {
        // The animator repeats forever, so it is cancelled here to stop it from running against a
        // view of a destroyed activity.
        skeletonAnimator?.cancel()
        super.onDestroy()
    }

    private fun initializeApi() {
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit.create(ApiService::class.java)
    }

    private fun initializeViews() {
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)

        txtStudentName = findViewById(R.id.txtStudentName)
        txtAdmissionNumber = findViewById(R.id.txtAdmissionNumber)

        recyclerVouchers = findViewById(R.id.recyclerVouchers)
        skeletonContainer = findViewById(R.id.skeletonContainer)
        emptyState = findViewById(R.id.emptyState)

        errorState = findViewById(R.id.errorState)
        txtErrorMessage = findViewById(R.id.txtErrorMessage)
        btnRetry = findViewById(R.id.btnRetry)
    }

    private fun initializeRecyclerView() {
        // The adapter starts with an empty list. Both callbacks share one open path and differ
        // only in which URL field of the voucher they pass.
        voucherAdapter = VoucherAdapter(
            ArrayList<Voucher>(),
            onViewClick = { voucher ->
                openVoucherInsideApp(
                    voucher = voucher,
                    urlValue = voucher.view_url
                )
            },
            onDownloadClick = { voucher ->
                openVoucherInsideApp(
                    voucher = voucher,
                    urlValue = voucher.download_url
                )
            }
        )

        recyclerVouchers.apply {
            layoutManager = LinearLayoutManager(this@VoucherActivity)
            adapter = voucherAdapter
            // The item count changes with every reload, so a fixed size is not declared.
            setHasFixedSize(false)
        }
    }

    private fun setStudentInformation() {
        val studentName = sessionManager.getStudentName()
        val admissionNumber = sessionManager.getAdmissionNumber()

        // Blank session values fall back to the placeholders "Student" and "-".
        txtStudentName.text = studentName.ifBlank {
            "Student"
        }

        txtAdmissionNumber.text = admissionNumber.ifBlank {
            "-"
        }
    }

    private fun setClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // Refresh and retry both rerun the whole load. Refresh is disabled by showLoading, and
        // retry sits in the error state, which is hidden while loading.
        btnRefresh.setOnClickListener {
            loadVouchers()
        }

        btnRetry.setOnClickListener {
            loadVouchers()
        }
    }

    private fun loadVouchers() {
        val studentId = sessionManager.getStudentId()
        val schoolId = sessionManager.getSchoolId()

        // Non-positive ids count as missing and are checked before the header, so the missing-ids
        // message wins. In both early returns no request is made and showLoading never runs.
        if (studentId <= 0L || schoolId <= 0L) {
            showError("Student login information is missing. Please log in again.")
            return
        }

        val authorization = sessionManager.getAuthorizationHeader()

        if (authorization.isNullOrBlank()) {
            showError("Login session expired. Please log in again.")
            return
        }

        // Every branch of the callback below ends in showVouchers, showEmpty or showError. Each of
        // these calls hideSkeleton and restores the refresh button.
        showLoading()

        apiService.getParentVouchers(
            authorization = authorization,
            studentId = studentId,
            schoolId = schoolId
        ).enqueue(object : Callback<VoucherResponse> {

            // On Android, Retrofit delivers enqueue callbacks on the main thread, so views are
            // updated directly here.
            override fun onResponse(
                call: Call<VoucherResponse>,
                response: Response<VoucherResponse>
            ) {
                // Checks run in order: HTTP status, null body, success flag, empty list. A 500
                // response, for example, shows "Server error 500. Please try again."
                if (!response.isSuccessful) {
                    showError("Server error ${response.code()}. Please try again.")
                    return
                }

                val body = response.body()

                if (body == null) {
                    showError("No response was received from the server.")
                    return
                }

                // A failure reported by the server shows its own message, or a default text when
                // that message is blank.
                if (!body.success) {
                    showError(
                        body.message.ifBlank {
                            "Unable to load fee vouchers."
                        }
                    )
                    return
                }

                val vouchers = body.vouchers

                if (vouchers.isEmpty()) {
                    showEmpty()
                    return
                }

                showVouchers(vouchers)
            }

            override fun onFailure(
                call: Call<VoucherResponse>,
                throwable: Throwable
            ) {
                // Network and conversion failures show the exception's message when it is
                // non-blank; otherwise they show a connectivity hint.
                showError(
                    throwable.message?.takeIf {
                        it.isNotBlank()
                    } ?: "Please check your internet connection."
                )
            }
        })
    }

    private fun openVoucherInsideApp(
        voucher: Voucher,
        urlValue: String
    ) {
        val voucherUrl = makeAbsoluteUrl(urlValue)

        // A blank result means the voucher had no usable link, so a toast is shown and no viewer
        // is opened.
        if (voucherUrl.isBlank()) {
            Toast.makeText(
                this,
                "Voucher link is unavailable.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val title = createVoucherTitle(voucher)
        val fileName = createVoucherFileName(voucher)

        PdfViewerActivity.open(
            context = this,
            pdfUrl = voucherUrl,
            title = title,
            fileName = fileName
        )
    }

    /**
     * Prefers the voucher's ready-made month text; otherwise it builds one from the numeric
     * fields. For example, month blank, from 3 and to 5 gives "Fee Voucher - March - May "
     * followed by the year. A blank month text leaves just "Fee Voucher".
     */
    private fun createVoucherTitle(
        voucher: Voucher
    ): String {
        val directMonth = voucher.month

        val monthText = if (directMonth.isNotBlank()) {
            directMonth
        } else {
            createMonthText(
                monthFrom = voucher.fee_month_from,
                monthTo = voucher.fee_month_to,
                year = voucher.fee_year
            )
        }

        return if (monthText.isBlank()) {
            "Fee Voucher"
        } else {
            "Fee Voucher - $monthText"
        }
    }

    /**
     * The admission number is made filename-safe, so "AB/12" becomes "AB_12". Months are clamped
     * to 0..12, so 15 becomes 12 and -1 becomes 0. With from 3 and to 5 the result is
     * "fee_voucher_AB_12_<year>_3_5.pdf"; with from 3 and to 3 it ends "_3.pdf".
     */
    private fun createVoucherFileName(
        voucher: Voucher
    ): String {
        val admissionNumber = sessionManager
            .getAdmissionNumber()
            .ifBlank {
                "student"
            }
            .replace(Regex("[^A-Za-z0-9_-]"), "_")

        val monthFrom = voucher.fee_month_from.coerceIn(0, 12)
        val monthTo = voucher.fee_month_to.coerceIn(0, 12)
        val year = voucher.fee_year

        val builder = StringBuilder()

        builder.append("fee_voucher_")
        builder.append(admissionNumber)
        builder.append("_")
        builder.append(year)
        builder.append("_")
        builder.append(monthFrom)

        // A second month is appended only when it is set and differs from the first, so
        // single-month vouchers get one number.
        if (monthTo > 0 && monthTo != monthFrom) {
            builder.append("_")
            builder.append(monthTo)
        }

        builder.append(".pdf")

        return builder.toString()
    }

    // Relative links are resolved against the fee portal base URL.
    private fun makeAbsoluteUrl(urlValue: String): String {
        val cleanUrl = urlValue.trim()

        if (cleanUrl.isBlank()) {
            return ""
        }

        // Absolute http or https links are matched case-insensitively and returned unchanged.
        if (
            cleanUrl.startsWith("http://", ignoreCase = true) ||
            cleanUrl.startsWith("https://", ignoreCase = true)
        ) {
            return cleanUrl
        }

        // Trimming both sides joins the two parts with exactly one slash. For example,
        // "/vouchers/7.pdf" becomes the base without its trailing slash, then "/vouchers/7.pdf".
        val baseUrl =
            BASE_URL.trimEnd('/')

        val relativeUrl =
            cleanUrl.trimStart('/')

        return "$baseUrl/$relativeUrl"
    }

    private fun createMonthText(
        monthFrom: Int,
        monthTo: Int,
        year: Int
    ): String {
        // Index 0 is blank, so a month number from 1 to 12 indexes its name directly.
        val monthNames = listOf(
            "",
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        )

        // An invalid start month yields only the year, or "" when the year is not positive. The
        // caller then falls back to a plain title.
        if (monthFrom !in 1..12) {
            return if (year > 0) {
                year.toString()
            } else {
                ""
            }
        }

        val fromName =
            monthNames[monthFrom]

        // The end month is named only when it is valid and differs from the start. The year is
        // appended as-is in both results.
        val calculatedToName =
            if (monthTo in 1..12 && monthTo != monthFrom) {
                monthNames[monthTo]
            } else {
                null
            }

        return if (calculatedToName != null) {
            "$fromName - $calculatedToName $year"
        } else {
            "$fromName $year"
        }
    }

    private fun showLoading() {
        recyclerVouchers.visibility = View.GONE
        emptyState.visibility = View.GONE
        errorState.visibility = View.GONE

        skeletonContainer.visibility = View.VISIBLE

        // Any previous animator is cancelled first so two animators never fight over the
        // container's alpha.
        skeletonAnimator?.cancel()

        skeletonAnimator = ObjectAnimator.ofFloat(
            skeletonContainer,
            View.ALPHA,
            0.45f,
            1.0f
        ).apply {
            // Pulses alpha from 0.45 to 1.0 over 720 ms and reverses each cycle until cancelled.
            duration = 720L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }

        btnRefresh.isEnabled = false
        btnRefresh.alpha = 0.50f
    }

    private fun hideSkeleton() {
        skeletonAnimator?.cancel()
        skeletonAnimator = null

        // Cancel leaves alpha at its mid-pulse value, so it is reset to keep the next loading
        // display from starting dimmed.
        skeletonContainer.alpha = 1.0f
        skeletonContainer.visibility = View.GONE
    }

    private fun showVouchers(
        vouchers: List<Voucher>
    ) {
        hideSkeleton()

        recyclerVouchers.visibility = View.VISIBLE
        emptyState.visibility = View.GONE
        errorState.visibility = View.GONE

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1.0f

        // Rows are replaced before the entrance animation so the list fades in with the new data.
        voucherAdapter.updateVouchers(vouchers)

        // The start offset is set before animating, so every successful load replays a 320 ms
        // fade-in and 16 px upward slide.
        recyclerVouchers.alpha = 0.0f
        recyclerVouchers.translationY = 16.0f

        recyclerVouchers.animate()
            .alpha(1.0f)
            .translationY(0.0f)
            .setDuration(320L)
            .start()
    }

    private fun showEmpty() {
        hideSkeleton()

        recyclerVouchers.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
        errorState.visibility = View.GONE

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1.0f

        // The adapter is cleared so no stale rows remain behind the empty state. showError, by
        // contrast, keeps the previous rows and only hides the list.
        voucherAdapter.updateVouchers(
            emptyList()
        )
    }

    private fun showError(
        message: String
    ) {
        hideSkeleton()

        recyclerVouchers.visibility = View.GONE
        emptyState.visibility = View.GONE
        errorState.visibility = View.VISIBLE

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1.0f

        txtErrorMessage.text = message
    }
}
