/*
 * Robolectric tests of ReceiptActivity against TestPortal, with a login for student 7 of school 2
 * and token "tok" saved in setUp. The first test loads two receipts, checks the row texts, and
 * checks that View on the first row opens PdfViewerActivity with the PDF URL and file name. The
 * second checks that a reply with success false shows its message in the error state and a toast
 * while the list is hidden.
 */
package com.valbeno.parent

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.activities.PdfViewerActivity
import com.valbeno.parent.activities.ReceiptActivity
import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.StudentData
import com.valbeno.parent.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReceiptActivityTest {
    @Before
    fun setUp() {
        TestPortal.reset()
        SessionManager(RuntimeEnvironment.getApplication()).saveLoginSession(LoginResponse(success = true,
            student = StudentData(studentId = 7, schoolId = 2), token = "tok"))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    @Config(qualifiers = "h1200dp")
    fun listsReceiptsAndViewOpensTheViewer() {
        // The second receipt has only receipt_id and amount; with no print_url, its View button is
        // expected to be hidden.
        TestPortal.reply("parent_receipts.php", """{"success":true,"receipts":[{"receipt_id":5,"admission_no":"A-12",
            "payment_date":"2025-03-10","amount":4500,"payment_method":"Cash","print_url":"receipts/5.pdf"},
            {"receipt_id":6,"amount":100}]}""")
        val activity = Robolectric.buildActivity(ReceiptActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerReceipts)
        TestPortal.await { list.childCount == 2 }
        // The ids go in the URL query, unlike the voucher list, which sends them as a form body.
        assertEquals("student_id=7&school_id=2", TestPortal.request("parent_receipts.php")!!.requestUrl!!.query)
        val row = list.getChildAt(0)
        // payment_date "2025-03-10" is shown as "10 Mar 2025" after the "Fee Receipt - " prefix.
        assertEquals("Fee Receipt - 10 Mar 2025", row.text(R.id.txtReceiptTitle))
        // 4500 is grouped by thousands as "Rs. 4,500".
        assertEquals("Rs. 4,500", row.text(R.id.txtAmountPaid))
        assertEquals("Cash", row.text(R.id.txtPaymentMethod))
        assertEquals("A-12", row.text(R.id.txtAdmissionNumber))
        assertEquals("PAID", row.text(R.id.txtStatus))
        // The reply has no remarks, so the remarks line is hidden.
        assertEquals(View.GONE, row.findViewById<View>(R.id.txtRemarks).visibility)
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.btnViewReceipt).visibility)

        row.findViewById<View>(R.id.btnViewReceipt).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, intent.component!!.className)
        // The relative print_url "receipts/5.pdf" is resolved against the base URL ending in
        // /fees/; only the end is checked because the server's port can differ between runs.
        assertTrue(intent.getStringExtra("extra_pdf_url")!!.endsWith("/fees/receipts/5.pdf"))
        // The file name is built from receipt_id, so 5 gives fee_receipt_5.pdf.
        assertEquals("fee_receipt_5.pdf", intent.getStringExtra("extra_file_name"))
    }

    @Test
    fun unsuccessfulReplyShowsTheError() {
        TestPortal.reply("parent_receipts.php", """{"success":false,"message":"No receipts for this session"}""")
        val activity = Robolectric.buildActivity(ReceiptActivity::class.java).setup().get()
        TestPortal.await { activity.findViewById<View>(R.id.errorState).visibility == View.VISIBLE }
        // The same message appears in the error text and a toast, and the list is hidden.
        assertEquals("No receipts for this session", activity.findViewById<TextView>(R.id.txtErrorMessage).text.toString())
        assertEquals("No receipts for this session", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerReceipts).visibility)
    }
}
