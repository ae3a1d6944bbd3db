/*
 * Robolectric tests of LoginActivity. login() builds the screen, fills the institute code,
 * admission number and password, and clicks Login. A good reply must save the session, post the
 * push token with the new Bearer token and open the dashboard. Empty fields must show errors
 * without sending anything, and failing replies must show a toast and leave the user on the
 * screen.
 */
package com.valbeno.parent

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.valbeno.parent.activities.DashboardActivity
import com.valbeno.parent.activities.LoginActivity
import com.valbeno.parent.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class LoginActivityTest {
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = TestPortal.reset()

    private fun login(code: String, adNo: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.edtInstituteCode).setText(code)
        a.findViewById<EditText>(R.id.edtAdNo).setText(adNo)
        a.findViewById<EditText>(R.id.edtPassword).setText(password)
        a.findViewById<Button>(R.id.btnLogin).performClick()
        return a
    }

    @Test
    fun goodReplySavesSessionSendsPushTokenAndOpensDashboard() {
        TestPortal.reply("parent_login.php", """{"success":true,"token":"tok","student":{"student_id":7,"school_id":2,"full_name":"Ali"}}""")
        TestPortal.reply("save_fcm_token.php", """{"success":true}""")
        // The expected body shows that the institute code is trimmed and upper-cased: " ab12 " is
        // sent as "AB12".
        val a = login(" ab12 ", "55", "pw")
        // peekNextStartedActivity does not consume the Intent, so the final assert can still take
        // it with nextStartedActivity.
        TestPortal.await { shadowOf(a).peekNextStartedActivity() != null }

        assertEquals("school_code=AB12&ad_no=55&password=pw", TestPortal.request("parent_login.php")!!.body.readUtf8())
        assertTrue(session.isLoggedIn())
        // The student id is stored and returned as a Long.
        assertEquals(7L, session.getStudentId())
        val fcm = TestPortal.request("save_fcm_token.php")!!
        assertEquals("Bearer tok", fcm.getHeader("Authorization"))
        // The token is read from FirebaseMessaging rather than fixed in the test, so it matches
        // whatever value the activity posted.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals("student_id=7&school_id=2&fcm_token=$token", fcm.body.readUtf8())
        assertEquals(DashboardActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun emptyFieldsShowAllThreeErrorsAndSendNothing() {
        // A blank " " counts as empty, just like "".
        val a = login("", " ", "")
        assertEquals("Institute Code is required", a.findViewById<TextInputLayout>(R.id.instituteCodeInputLayout).error)
        assertEquals("Admission Number is required", a.findViewById<TextInputLayout>(R.id.adNoInputLayout).error)
        assertEquals("Password is required", a.findViewById<TextInputLayout>(R.id.passwordInputLayout).error)
        assertTrue(a.findViewById<Button>(R.id.btnLogin).isEnabled)
        // Waits so that any request started in the background would have arrived before the test
        // checks that none was sent.
        Thread.sleep(200)
        assertTrue(TestPortal.requests.isEmpty())
    }

    private fun failsWithToast(reply: String, toast: String) {
        TestPortal.reply("parent_login.php", reply)
        val a = login("AB12", "55", "pw")
        // The toast is the last visible effect of a failed login, so its appearance marks the end
        // of the attempt.
        TestPortal.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertFalse(session.isLoggedIn())
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
    }

    @Test
    fun unsuccessfulReplyShowsServerMessage() =
        failsWithToast("""{"success":false,"message":"Wrong password"}""", "Wrong password")

    @Test
    fun replyWithoutStudentIdsShowsMissingInfoAndStays() =
        failsWithToast("""{"success":true,"token":"tok","student":{"student_id":0,"school_id":2}}""", "Student information is missing.")
}
