/*
 * Robolectric tests of ProfileActivity that talk to TestPortal, the MockWebServer shared by the
 * whole run. setUp clears its replies and recorded requests, then saves a login for student 7 of
 * school 2 with token "tok". start sets the profile reply, builds the activity through setup and
 * idles the main looper until loading ends. save drives the change-password dialog, and
 * assertSentToLogin checks the path every session-ending case must take: the activity finishing,
 * the session logged out, and Login opened as a fresh task.
 */
package com.valbeno.parent

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valbeno.parent.activities.LoginActivity
import com.valbeno.parent.activities.ProfileActivity
import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.StudentData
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    /**
     * A getter, so each use builds a new SessionManager on the current application instead of
     * holding one made with the test class.
     */
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())
    /**
     * Order matters: index 0 is current, 1 new and 2 confirm, matching both the typed values in
     * save and the field indexes in the table of the password-check test.
     */
    private val fields = listOf(R.id.edtCurrentPassword, R.id.edtNewPassword, R.id.edtConfirmPassword)

    @Before
    fun setUp() {
        // TestPortal is one object for the whole run, so without this a reply or a recorded
        // request from an earlier test would leak into this one.
        TestPortal.reset()
        session.saveLoginSession(
            LoginResponse(success = true, student = StudentData(studentId = 7, schoolId = 2), token = "tok")
        )
    }

    private fun start(profile: String = """{"success":true,"profile":{"student_name":"Ali"}}""", code: Int = 200): ProfileActivity {
        // Has to be set before the activity is built, because TestPortal answers a path with no
        // reply with 404.
        TestPortal.reply("parent_profile.php", profile, code)
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Ends on either outcome: the activity finishing on the session-ending path, or the
        // skeleton hidden after a load. TestPortal.await fails after 10 seconds.
        TestPortal.await { a.isFinishing || a.findViewById<View>(R.id.skeletonContainer).visibility == View.GONE }
        return a
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun assertSentToLogin(a: ProfileActivity) {
        assertTrue(a.isFinishing)
        assertFalse(session.isLoggedIn())
        // nextStartedActivity takes the intent off Robolectric's queue, so a second call would
        // return the following one, or null.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Exact equality, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    /** Opens the change-password dialog, types the three fields and presses Save. */
    private fun save(a: ProfileActivity, vararg typed: String): Dialog {
        a.findViewById<View>(R.id.btnChangePassword).performClick()
        val d = ShadowDialog.getLatestDialog()
        // Needs at least three typed values because typed[2] is read; fewer throw
        // IndexOutOfBoundsException, and any more are ignored.
        fields.forEachIndexed { i, id -> d.findViewById<EditText>(id).setText(typed[i]) }
        d.findViewById<View>(R.id.btnSavePassword).performClick()
        return d
    }

    @Test
    fun showsProfileFieldsWithBlanksAsDash() {
        // section_name and mobile are empty strings, which the screen is expected to show as "-".
        val a = start("""{"success":true,"profile":{"student_name":"Ali Khan","admission_no":"A-12",
            "session_name":"2024-25","class_name":"Five","section_name":"","mobile":""}}""")
        assertEquals("Bearer tok", TestPortal.request("parent_profile.php")!!.getHeader("Authorization"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.profileContentContainer).visibility)
        // Seven views in the order listed; the admission number appears twice, once as "Admission
        // No. A-12" and once bare.
        assertEquals(
            listOf("Ali Khan", "Admission No. A-12", "A-12", "2024-25", "Five", "-", "-"),
            listOf(R.id.txtStudentName, R.id.txtAdmissionNumberTop, R.id.txtAdmissionNumber, R.id.txtSession,
                R.id.txtClass, R.id.txtSection, R.id.txtMobile).map { a.text(it) }
        )
    }

    @Test
    fun acceptedPasswordChangeClearsSessionAndOpensLogin() {
        val a = start()
        // Registered after start and before save, which is what sends the request.
        TestPortal.reply("parent_change_password.php", """{"success":true,"message":"Password updated"}""")
        val d = save(a, "old123", "new456", "new456")
        TestPortal.await { a.isFinishing }
        // Form fields in this order: student_id, school_id, current_password, new_password,
        // confirm_password. readUtf8 drains the recorded body, so it can be read only once.
        assertEquals("student_id=7&school_id=2&current_password=old123&new_password=new456&confirm_password=new456",
            TestPortal.request("parent_change_password.php")!!.body.readUtf8())
        assertFalse(d.isShowing)
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast())
        assertSentToLogin(a)
    }

    @Test
    fun unauthorizedProfileEndsSession() {
        // An empty body with status 401; the expected toast is a fixed expired-session text, not a
        // server message.
        val a = start("", 401)
        assertEquals("Your login session has expired. Please login again.", ShadowToast.getTextOfLatestToast())
        assertSentToLogin(a)
    }

    /**
     * The first failing check wins and later fields keep no error. For example, ("old123", "abc",
     * "") fails on field 1 because 3 < 6 characters, and the empty confirm field stays clear. The
     * last row fails on field 1 because the new password equals the current one, even though
     * confirm matches.
     */
    @Test
    fun passwordChecksStopAtFirstFailingFieldAndSendNothing() {
        val a = start()
        // typed values, then the field (index in fields) that gets the error and its message
        listOf(
            Triple(listOf("", "", ""), 0, "Enter current password."),
            Triple(listOf("old123", " ", ""), 1, "Enter new password."),
            Triple(listOf("old123", "abc", ""), 1, "New password must contain at least 6 characters."),
            Triple(listOf("old123", "new456", ""), 2, "Confirm new password."),
            Triple(listOf("old123", "new456", "new457"), 2, "Passwords do not match."),
            Triple(listOf("new456", "new456", "new456"), 1, "New password must be different from current password.")
        ).forEach { (typed, field, message) ->
            val d = save(a, *typed.toTypedArray())
            // Reads the errors of all three fields, so the assertion also proves that the other
            // two are null.
            val errors = fields.map { d.findViewById<EditText>(it).error?.toString() }
            // typed.toString() is the failure message, naming the row that broke.
            assertEquals(typed.toString(), List(3) { if (it == field) message else null }, errors)
            assertTrue(d.findViewById<EditText>(fields[field]).hasFocus())
            // Closes this row's dialog before the next row opens another.
            d.dismiss()
        }
        // With an always-true condition this idles the main looper once, running pending tasks
        // before the request check.
        TestPortal.await { true }
        assertNull(TestPortal.request("parent_change_password.php"))
        // No row passed the checks, so the screen stays open.
        assertFalse(a.isFinishing)
    }
}
