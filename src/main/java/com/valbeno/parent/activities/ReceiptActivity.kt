/*
 * Shows the fee receipts of the student held in the session and opens a tapped receipt as a PDF.
 * onCreate binds the views, fills the student header, wires the back, refresh and retry buttons,
 * then calls loadReceipts. loadReceipts switches the screen to the skeleton and requests the
 * receipts with the session's authorization header, student id and school id. The Retrofit
 * callback then calls one of showData, showEmpty or showError. Each show method makes one panel
 * visible and hides the others, so the four states never overlap.
 */
package com.valbeno.parent.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valbeno.parent.R
import com.valbeno.parent.adapters.ReceiptAdapter
import com.valbeno.parent.api.ApiClient
import com.valbeno.parent.models.Receipt
import com.valbeno.parent.models.ReceiptResponse
import com.valbeno.parent.session.SessionManager
import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceiptActivity : AppCompatActivity() {

    /**
     * Supplies the header values and every request parameter, and is created in onCreate before
     * anything reads it.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var receiptAdapter: ReceiptAdapter

    private lateinit var btnBack: TextView
    private lateinit var btnRefresh: TextView
    private lateinit var txtStudentName: TextView
    private lateinit var txtAdmissionNumber: TextView
    private lateinit var recyclerReceipts: RecyclerView
    private lateinit var skeletonScroll: ScrollView
    private lateinit var skeletonContainer: LinearLayout
    private lateinit var emptyState: LinearLayout
    private lateinit var errorState: LinearLayout
    private lateinit var txtErrorMessage: TextView
    private lateinit var btnRetry: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt)

        sessionManager = SessionManager(this)

        // Must run before initializeRecycler and the header assignments, because those read
        // lateinit view fields that would otherwise throw UninitializedPropertyAccessException.
        initializeViews()
        initializeRecycler()

        txtStudentName.text = sessionManager.getStudentName()
        // A blank admission number shows "-" so the field is never left empty.
        txtAdmissionNumber.text = sessionManager.getAdmissionNumber().ifBlank { "-" }

        btnBack.setOnClickListener {
            finish()
        }

        // Refresh and retry both rerun the whole load. Refresh stays disabled from showLoading
        // until a result or error arrives.
        btnRefresh.setOnClickListener {
            loadReceipts()
        }

        btnRetry.setOnClickListener {
            loadReceipts()
        }

        loadReceipts()
    }

    private fun initializeViews() {
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)
        txtStudentName = findViewById(R.id.txtStudentName)
        txtAdmissionNumber = findViewById(R.id.txtAdmissionNumber)
        recyclerReceipts = findViewById(R.id.recyclerReceipts)
        skeletonScroll = findViewById(R.id.skeletonScroll)
        skeletonContainer = findViewById(R.id.skeletonContainer)
        emptyState = findViewById(R.id.emptyState)
        errorState = findViewById(R.id.errorState)
        txtErrorMessage = findViewById(R.id.txtErrorMessage)
        btnRetry = findViewById(R.id.btnRetry)
    }

    private fun initializeRecycler() {
        // The adapter starts with an empty list. The lambda receives the tapped receipt, and a
        // blank resolved URL shows a toast instead of opening the viewer. For example, receipt_id
        // 42 opens the viewer with the file name fee_receipt_42.pdf.
        receiptAdapter = ReceiptAdapter(mutableListOf()) { receipt ->
            val absoluteUrl = makeAbsoluteUrl(receipt.print_url)

            if (absoluteUrl.isBlank()) {
                Toast.makeText(
                    this,
                    "Receipt PDF URL is missing.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                PdfViewerActivity.open(
                    this,
                    absoluteUrl,
                    "Fee Receipt",
                    "fee_receipt_${receipt.receipt_id}.pdf"
                )
            }
        }

        recyclerReceipts.layoutManager = LinearLayoutManager(this)
        recyclerReceipts.adapter = receiptAdapter
        recyclerReceipts.setHasFixedSize(false)
    }

    private fun loadReceipts() {
        showLoading()

        val authorization = sessionManager.getAuthorizationHeader()

        // A missing or blank header ends the load without a network call. showLoading has already
        // run, so showError replaces the skeleton at once.
        if (authorization.isNullOrBlank()) {
            showError("Your session has expired. Please log in again.")
            return
        }

        ApiClient.apiService.getParentReceipts(
            authorization,
            sessionManager.getStudentId(),
            sessionManager.getSchoolId()
        ).enqueue(object : Callback<ReceiptResponse> {

            override fun onResponse(
                call: Call<ReceiptResponse>,
                response: Response<ReceiptResponse>
            ) {
                // The response can arrive after the activity is closing, so returning here keeps
                // the callback from touching a finished screen.
                if (isFinishing || isDestroyed) return

                // A non-2xx status such as 500 becomes the message "Unable to load receipts. Error
                // 500."
                if (!response.isSuccessful) {
                    showError("Unable to load receipts. Error ${response.code()}.")
                    return
                }

                val body = response.body()

                if (body == null) {
                    showError("Empty response received from server.")
                    return
                }

                // The call succeeded over HTTP but the server reported a failure. A blank server
                // message falls back to the generic text.
                if (!body.success) {
                    showError(body.message.ifBlank { "Unable to load receipts." })
                    return
                }

                // An empty list shows the empty-state panel rather than a blank recycler.
                if (body.receipts.isEmpty()) {
                    showEmpty()
                } else {
                    showData(body.receipts)
                }
            }

            override fun onFailure(call: Call<ReceiptResponse>, throwable: Throwable) {
                // Cancelled calls are ignored as well as closed screens. localizedMessage can be
                // null, which is why the connection message serves as a fallback.
                if (call.isCanceled || isFinishing || isDestroyed) return

                showError(throwable.localizedMessage ?: "Unable to connect to the server.")
            }
        })
    }

    private fun showLoading() {
        skeletonScroll.visibility = View.VISIBLE
        skeletonContainer.visibility = View.VISIBLE

        recyclerReceipts.visibility = View.GONE
        emptyState.visibility = View.GONE
        errorState.visibility = View.GONE

        // Half alpha marks the button as disabled, and showData, showEmpty and showError each
        // restore full alpha.
        btnRefresh.isEnabled = false
        btnRefresh.alpha = 0.5f
    }

    private fun showData(receipts: List<Receipt>) {
        skeletonScroll.visibility = View.GONE
        skeletonContainer.visibility = View.GONE
        emptyState.visibility = View.GONE
        errorState.visibility = View.GONE

        recyclerReceipts.visibility = View.VISIBLE
        // The adapter receives the new list only after the recycler is visible and the other
        // panels are hidden.
        receiptAdapter.updateReceipts(receipts)

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1f
    }

    private fun showEmpty() {
        skeletonScroll.visibility = View.GONE
        skeletonContainer.visibility = View.GONE
        recyclerReceipts.visibility = View.GONE
        errorState.visibility = View.GONE

        emptyState.visibility = View.VISIBLE

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1f
    }

    private fun showError(message: String) {
        skeletonScroll.visibility = View.GONE
        skeletonContainer.visibility = View.GONE
        recyclerReceipts.visibility = View.GONE
        emptyState.visibility = View.GONE

        errorState.visibility = View.VISIBLE
        txtErrorMessage.text = message

        btnRefresh.isEnabled = true
        btnRefresh.alpha = 1f

        // The error appears both in the inline panel and as a long toast.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // Relative receipt paths are resolved against the portal host.
    private fun makeAbsoluteUrl(url: String?): String {
        // Trimming lets a padded URL still match the prefixes below, and null becomes an empty
        // string, which the click handler treats as missing.
        val rawUrl = url?.trim().orEmpty()

        return when {
            rawUrl.isBlank() -> ""
            rawUrl.startsWith("https://") || rawUrl.startsWith("http://") -> rawUrl
            rawUrl.startsWith("/") -> "https://school-portal.example$rawUrl"
            else -> "https://school-portal.example/fees/$rawUrl"
        }
    }
}
