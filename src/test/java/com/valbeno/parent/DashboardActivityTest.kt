/*
 * Robolectric tests of the Dashboard screen. Each test saves a session for student 7 at school 2
 * with token "tok", sets a reply for parent_dashboard.php through TestPortal, and then inspects
 * the screen. load() builds the activity the first time and later reloads that same instance
 * through the Dashboard nav item. Either way, it waits for the skeleton placeholder to hide before
 * the asserts read texts, visibility and started Intents.
 */
package com.valbeno.parent

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.valbeno.parent.activities.DashboardActivity
import com.valbeno.parent.activities.HistoryActivity
import com.valbeno.parent.activities.LoginActivity
import com.valbeno.parent.activities.NotificationActivity
import com.valbeno.parent.activities.ProfileActivity
import com.valbeno.parent.activities.ReceiptActivity
import com.valbeno.parent.activities.VoucherActivity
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

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    /**
     * Built on the same application the activity runs in, so the tests can read back what the
     * screen changed, such as the cleared login.
     */
    private val session = SessionManager(RuntimeEnvironment.getApplication())
    /**
     * Kept across load() calls, so later replies are shown by the same activity.
     */
    private lateinit var a: DashboardActivity

    @Before
    fun setUp() {
        TestPortal.reset()
        // The ids become the form body and the token becomes the Bearer header, as the first test
        // asserts.
        session.saveLoginSession(LoginResponse(success = true, student = StudentData(studentId = 7, schoolId = 2), token = "tok"))
    }

    /** Replies with [json], opens the Dashboard (or reloads it) and waits for the reply to be shown. */
    private fun load(json: String) {
        TestPortal.reply("parent_dashboard.php", json)
        // The first call builds the activity; later calls reuse it and trigger a reload.
        if (::a.isInitialized) a.findViewById<View>(R.id.navDashboard).performClick()
        else a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        TestPortal.await { a.findViewById<View>(R.id.skeletonContainer).visibility == View.GONE }
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun replyFiguresReachTheScreen() {
        // The figures agree with each other: 50,000 total minus 37,500 outstanding is 12,500
        // received, which is 25%. partial_count is absent and is shown as "0".
        load("""{"success":true,"fees":{"total_payable":50000,"outstanding":37500,"unpaid_count":3,"paid_count":4},
            "payments":{"total_received":12500,"receipt_count":5},"next_due":{"due_date":"2025-07-10","voucher_count":2},"unread_notifications":7}""")
        val req = TestPortal.request("parent_dashboard.php")!!
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        assertEquals("student_id=7&school_id=2", req.body.readUtf8())
        assertEquals(listOf("Rs. 37,500", "Payment due", "3", "0", "4", "5", "Rs. 50,000", "Rs. 12,500", "Rs. 37,500", "25%", "2025-07-10", "2 vouchers due", "7"),
            listOf(R.id.txtOutstandingAmount, R.id.txtOutstandingStatus, R.id.txtUnpaidCount, R.id.txtPartialCount, R.id.txtPaidCount,
                R.id.txtReceiptCount, R.id.txtTotalFees, R.id.txtPaidAmount, R.id.txtRemainingFees, R.id.txtProgressPercent,
                R.id.txtNextDueDate, R.id.txtDueVoucherCount, R.id.txtNotificationBadge).map(::text))
        // The ring's progress is the same 25 as the "25%" label.
        assertEquals(25, a.findViewById<CircularProgressIndicator>(R.id.progressFees).progress)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txtNotificationBadge).visibility)
    }

    @Test
    fun cardsBellAndLogoutOpenTheirScreens() {
        load("""{"success":true}""")
        // mapOf keeps insertion order, so btnLogout is clicked last; its click clears the session
        // and finishes the activity, which the final asserts check. nextStartedActivity consumes
        // each Intent, so each click is checked against the Intent it started.
        mapOf(R.id.cardOutstanding to VoucherActivity::class, R.id.cardVouchers to VoucherActivity::class,
            R.id.cardPayments to HistoryActivity::class, R.id.cardReceipts to ReceiptActivity::class,
            R.id.cardProfile to ProfileActivity::class, R.id.navVouchers to VoucherActivity::class,
            R.id.navPayments to HistoryActivity::class, R.id.navProfile to ProfileActivity::class,
            R.id.btnNotifications to NotificationActivity::class, R.id.btnLogout to LoginActivity::class
        ).forEach { (id, screen) ->
            a.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        assertFalse(session.isLoggedIn())
        assertTrue(a.isFinishing)
    }

    @Test
    fun logoutReplyClearsSessionAndOpensLogin() {
        load("""{"success":false,"logout":true}""")
        assertFalse(session.isLoggedIn())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK is set so that Back from Login cannot return to the dashboard.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(a.isFinishing)
    }

    @Test
    fun statusShowsUpToDateOrPartiallyPaid() {
        // Outstanding 0 gives "Up to date" even with a partial payment; 900 outstanding with a
        // partial gives "Partially paid", and the first test shows that without one it is "Payment
        // due".
        load("""{"success":true,"fees":{"outstanding":0,"partial_count":1}}""")
        assertEquals("Up to date", text(R.id.txtOutstandingStatus))
        load("""{"success":true,"fees":{"outstanding":900,"partial_count":1}}""")
        assertEquals("Partially paid", text(R.id.txtOutstandingStatus))
    }

    @Test
    fun badgeCapsAt99AndHidesAtZero() {
        // Counts above 99 are capped at "99+", and a count of 0 hides the badge entirely.
        load("""{"success":true,"unread_notifications":150}""")
        assertEquals("99+", text(R.id.txtNotificationBadge))
        load("""{"success":true,"unread_notifications":0}""")
        assertEquals(View.GONE, a.findViewById<View>(R.id.txtNotificationBadge).visibility)
    }
}
