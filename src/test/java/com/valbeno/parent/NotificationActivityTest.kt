/*
 * Robolectric tests of NotificationActivity, starting from a saved session, with replies set for
 * parent_notifications.php. start() builds the screen and waits until the skeleton is hidden. The
 * tests check the count subtitle and unread dots, a reload through Refresh, the OK result on both
 * ways back, and the error state with the server's message.
 */
package com.valbeno.parent

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbeno.parent.activities.NotificationActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {
    @Before
    fun setUp() {
        TestPortal.reset()
        SessionManager(RuntimeEnvironment.getApplication()).saveLoginSession(
            LoginResponse(success = true, student = StudentData(studentId = 7, schoolId = 2), token = "tok")
        )
    }

    /**
     * The loaded state: the skeleton is hidden after the reply has been handled, whether it
     * succeeded or failed.
     */
    private fun NotificationActivity.loaded() = findViewById<View>(R.id.skeletonContainer).visibility == View.GONE
    private fun NotificationActivity.subtitle() = findViewById<TextView>(R.id.txtNotificationSubtitle).text.toString()

    private fun start(): NotificationActivity {
        val a = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        TestPortal.await { a.loaded() }
        return a
    }

    /**
     * The title is inserted into the JSON as-is, so it must not contain quotes.
     */
    private fun item(title: String, read: Boolean) = """{"title":"$title","is_read":$read}"""

    @Test
    fun countsNotificationsAndDotsUnreadOnes() {
        TestPortal.reply("parent_notifications.php", """{"success":true,"message":"","notifications":[
            ${item("Fee due", false)},${item("Holiday", true)},${item("Result", false)}]}""")
        val a = start()
        // The subtitle counts every item, read or unread, with a plural "notifications".
        assertEquals("3 notifications", a.subtitle())
        val recycler = a.findViewById<RecyclerView>(R.id.recyclerNotifications)
        assertEquals(View.VISIBLE, recycler.visibility)
        // All three rows must already be bound, or the !! throws.
        val rows = (0..2).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Fee due", "Holiday", "Result"),
            rows.map { it.findViewById<TextView>(R.id.txtNotificationTitle).text.toString() })
        // The dot is shown only for items with is_read false.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE),
            rows.map { it.findViewById<View>(R.id.unreadDot).visibility })

        // After Refresh, the reloaded list of one item gives the singular "1 notification".
        TestPortal.reply("parent_notifications.php", """{"success":true,"message":"","notifications":[${item("Fee due", true)}]}""")
        a.findViewById<View>(R.id.btnRefresh).performClick()
        TestPortal.await { a.loaded() && a.subtitle() == "1 notification" }
    }

    @Test
    fun backReturnsOk() {
        // No reply is set: the load fails, so only the way out sets the result.
        for (press in listOf<(NotificationActivity) -> Unit>(
            { it.findViewById<View>(R.id.btnBack).performClick() }, { it.onBackPressedDispatcher.onBackPressed() })) {
            // A new activity is started for each way back, so the two results do not mix.
            val a = start()
            press(a)
            assertTrue(a.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        }
    }

    @Test
    fun unsuccessfulReplyShowsErrorStateWithMessage() {
        TestPortal.reply("parent_notifications.php", """{"success":false,"message":"Account locked"}""")
        val a = start()
        // An unsuccessful reply replaces the subtitle, shows the empty state instead of the list,
        // and toasts the server's message.
        assertEquals("Unable to load notifications", a.subtitle())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyState).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.recyclerNotifications).visibility)
        assertEquals("Account locked", ShadowToast.getTextOfLatestToast())
    }
}
