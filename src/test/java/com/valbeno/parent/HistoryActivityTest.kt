/*
 * Robolectric tests of HistoryActivity against replies set for parent_history.php, each starting
 * from a saved session for student 7 at school 2 with token "tok". start() builds the activity and
 * waits until it has either finished, as on a logout reply, or hidden its skeleton, so every
 * assert sees a settled screen. The tests cover a full reply, an empty list, an HTTP 500 followed
 * by Retry, and a logout reply.
 */
package com.valbeno.parent

import android.view.View
import android.widget.TextView
import com.valbeno.parent.activities.HistoryActivity
import com.valbeno.parent.activities.LoginActivity
import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.StudentData
import com.valbeno.parent.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    /**
     * A getter, so each use builds a new manager and reads the currently stored state.
     */
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        TestPortal.reset()
        session.saveLoginSession(
            LoginResponse(success = true, student = StudentData(studentId = 7, schoolId = 2), token = "tok")
        )
    }

    private fun start(): HistoryActivity {
        val a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // The isFinishing check covers the logout path, where the activity closes instead of
        // hiding its skeleton.
        TestPortal.await { a.isFinishing || a.findViewById<View>(R.id.skeletonContainer).visibility == View.GONE }
        return a
    }

    private fun HistoryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HistoryActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsHeaderTotalCountAndRows() {
        // The second item has no receipt_no, only receipt_id 7, and no remarks, so it exercises
        // the fallbacks checked at the end.
        TestPortal.reply("parent_history.php", """{"success":true,"student":{"full_name":"Ali Khan",
            "school_name":"City School","ad_no":"A-12"},"summary":{"total_paid":125000,"payment_count":2},
            "history":[{"receipt_no":"R-1","amount":100000,"payment_date":"2024-03-05","method":"Cash",
            "class_name":"Five","section_name":"A","remarks":"late"},{"receipt_id":7,"amount":25000}]}""")
        val a = start()
        val form = TestPortal.request("parent_history.php")!!
        assertEquals("Bearer tok", form.getHeader("Authorization"))
        // The same form body as the dashboard, built from the saved session.
        assertEquals("student_id=7&school_id=2", form.body.readUtf8())
        assertEquals("City School", a.text(R.id.txtSchoolName))
        assertEquals("Ali Khan", a.text(R.id.txtStudentName))
        assertEquals("Admission No: A-12", a.text(R.id.txtAdmissionNumber))
        assertEquals("Rs. 125,000", a.text(R.id.txtTotalPaid))
        assertEquals("2", a.text(R.id.txtPaymentCount))
        val recycler = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerHistory)
        assertTrue(recycler.visibility == View.VISIBLE && !a.shown(R.id.emptyState))
        // Reads a view from the row bound at position i; the row must already be laid out, or the
        // !! throws.
        fun row(i: Int, id: Int) = recycler.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id)
        // Expected row formatting: the amount is grouped, "2024-03-05" becomes "05 Mar 2024",
        // class and section are joined with " - ", and remarks get a "Remarks: " prefix.
        assertEquals(
            listOf("R-1", "Rs. 100,000", "05 Mar 2024", "Cash", "Five - A", "Remarks: late"),
            listOf(R.id.txtReceiptNo, R.id.txtAmount, R.id.txtPaymentDate, R.id.txtMethod,
                R.id.txtClassSection, R.id.txtRemarks).map { row(0, it).text.toString() }
        )
        // With no receipt_no, receipt_id 7 becomes "RCP-0007", and the missing remarks hide that
        // line.
        assertEquals("RCP-0007", row(1, R.id.txtReceiptNo).text.toString())
        assertEquals(View.GONE, row(1, R.id.txtRemarks).visibility)
    }

    @Test
    fun emptyListShowsEmptyState() {
        TestPortal.reply("parent_history.php", """{"success":true,"history":[]}""")
        val a = start()
        assertTrue(a.shown(R.id.emptyState) && !a.shown(R.id.recyclerHistory) && !a.shown(R.id.errorState))
        assertEquals("No Payment History", a.text(R.id.txtEmptyTitle))
    }

    @Test
    fun serverErrorShowsCodeAndRetryLoadsAgain() {
        // An empty body with status 500.
        TestPortal.reply("parent_history.php", "", 500)
        val a = start()
        assertTrue(a.shown(R.id.errorState) && !a.shown(R.id.recyclerHistory))
        // The message carries the HTTP status code.
        assertEquals("Server error: 500", a.text(R.id.txtErrorMessage))

        TestPortal.reply("parent_history.php", """{"success":true,"summary":{"total_paid":900,"payment_count":1},
            "history":[{"receipt_no":"R-9","amount":900}]}""")
        // Retry sends a fresh request; the requests count of 2 includes both the failed and the
        // successful call.
        a.findViewById<View>(R.id.btnRetry).performClick()
        TestPortal.await { a.shown(R.id.recyclerHistory) }
        assertFalse(a.shown(R.id.errorState))
        assertEquals("Rs. 900", a.text(R.id.txtTotalPaid))
        assertEquals(2, TestPortal.requests.size)
    }

    @Test
    fun logoutReplyEndsSession() {
        // A logout reply shows its message as a toast, clears the session and opens LoginActivity.
        TestPortal.reply("parent_history.php", """{"success":false,"logout":true,"message":"Session expired"}""")
        val a = start()
        assertTrue(a.isFinishing)
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast())
        assertFalse(session.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
