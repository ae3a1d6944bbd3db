/*
 * Robolectric tests of VoucherActivity against TestPortal. The companion's voucherRow saves a
 * login for admission A-12, serves one unpaid voucher for January to March 2025, and returns the
 * activity with its first row. viewerIntent clicks View on that row and returns the started
 * Intent. setUp only resets TestPortal, so each test saves its own session. The tests check the
 * row texts, colour, shown rows and viewer extras, then an error state followed by a retry.
 */
package com.valbeno.parent

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.activities.PdfViewerActivity
import com.valbeno.parent.activities.VoucherActivity
import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.StudentData
import com.valbeno.parent.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoucherActivityTest {
    companion object {
        /** Logs in A-12, lists one voucher of January to March 2025 and returns the row shown. */
        fun voucherRow(): Pair<VoucherActivity, View> {
            // admissionNumber is saved here because the viewer's file name includes it.
            SessionManager(RuntimeEnvironment.getApplication()).saveLoginSession(LoginResponse(success = true,
                student = StudentData(studentId = 7, schoolId = 2, admissionNumber = "A-12"), token = "tok", tokenType = "Bearer"))
            // month is empty, so the title "January - March 2025" has to come from fee_month_from
            // 1, fee_month_to 3 and fee_year 2025. status_color is also empty, yet the row is
            // expected in red #B91C1C for unpaid. The reply has no fine, discount or can_download
            // fields, so those rows and the download button are expected to be hidden.
            TestPortal.reply("parent_vouchers.php", """{"success":true,"message":"","vouchers":[{"month":"",
                "fee_month_from":1,"fee_month_to":3,"fee_year":2025,"class_section":"5 - A","session_name":"2025",
                "previous_arrears":1500,"total_payable":4500,"balance":4500,"status":"unpaid","status_label":"Unpaid",
                "status_color":"","can_view":true,"view_url":"vouchers/7.pdf"}]}""")
            val activity = Robolectric.buildActivity(VoucherActivity::class.java).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.recyclerVouchers)
            // Waits until the list has laid out at least one row.
            TestPortal.await { list.childCount > 0 }
            return activity to list.getChildAt(0)
        }

        /** The Intent that View on that voucher starts. */
        fun viewerIntent(): Intent {
            val (activity, row) = voucherRow()
            row.findViewById<View>(R.id.btnViewVoucher).performClick()
            return shadowOf(activity).nextStartedActivity
        }
    }

    @Before
    fun setUp() = TestPortal.reset()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listsVouchersAndViewOpensTheViewer() {
        val (activity, row) = voucherRow()
        // Here the ids go as a form body, not a query. readUtf8 drains that body, so the next line
        // reads only the header.
        assertEquals("student_id=7&school_id=2", TestPortal.request("parent_vouchers.php")!!.body.readUtf8())
        assertEquals("Bearer tok", TestPortal.request("parent_vouchers.php")!!.getHeader("Authorization"))
        assertEquals("January - March 2025", row.text(R.id.txtMonth))
        assertEquals("Unpaid", row.text(R.id.txtStatus))
        assertEquals(Color.parseColor("#B91C1C"), row.findViewById<TextView>(R.id.txtStatus).currentTextColor)
        // 1500 is shown as "Rs. 1,500", and the balance 4500 as "Rs. 4,500".
        assertEquals("Rs. 1,500", row.text(R.id.txtPreviousArrears))
        assertEquals("Rs. 4,500", row.text(R.id.txtBalance))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.rowPreviousArrears).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.rowFine).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.rowDiscount).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnDownloadVoucher).visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btnViewVoucher).visibility)

        row.findViewById<View>(R.id.btnViewVoucher).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, intent.component!!.className)
        // view_url "vouchers/7.pdf" is resolved against the server's /fees/ base to give the full
        // URL.
        assertEquals(TestPortal.server.url("/fees/vouchers/7.pdf").toString(), intent.getStringExtra("extra_pdf_url"))
        // "fee_voucher_" followed by the admission number, fee_year, from month and to month
        // joined by underscores: A-12, 2025, 1, 3.
        assertEquals("fee_voucher_A-12_2025_1_3.pdf", intent.getStringExtra("extra_file_name"))
        // "Fee Voucher - " plus the row's month text.
        assertEquals("Fee Voucher - January - March 2025", intent.getStringExtra("extra_title"))
    }

    @Test
    fun unsuccessfulReplyShowsErrorAndRetryReloads() {
        // This session has no admission number; this test never opens the viewer.
        SessionManager(RuntimeEnvironment.getApplication()).saveLoginSession(LoginResponse(success = true,
            student = StudentData(studentId = 7, schoolId = 2), token = "tok"))
        TestPortal.reply("parent_vouchers.php", """{"success":false,"message":"No active session"}""")
        val activity = Robolectric.buildActivity(VoucherActivity::class.java).setup().get()
        val error = activity.findViewById<View>(R.id.errorState)
        TestPortal.await { error.visibility == View.VISIBLE }
        assertEquals("No active session", activity.findViewById<TextView>(R.id.txtErrorMessage).text.toString())

        // Same path key, so this replaces the failing reply in TestPortal's map.
        TestPortal.reply("parent_vouchers.php", """{"success":true,"message":"","vouchers":[]}""")
        activity.findViewById<View>(R.id.btnRetry).performClick()
        // An empty vouchers list shows the empty state, and the error state is hidden again.
        TestPortal.await { activity.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
        assertEquals(View.GONE, error.visibility)
    }
}
