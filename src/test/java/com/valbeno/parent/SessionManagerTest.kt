/*
 * Checks two SessionManager rules through save, which stores a login for student 7 of school 2
 * with the given token and returns the manager.
 */
package com.valbeno.parent

import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.StudentData
import com.valbeno.parent.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private fun save(token: String) = SessionManager(RuntimeEnvironment.getApplication()).apply {
        saveLoginSession(LoginResponse(success = true, student = StudentData(studentId = 7, schoolId = 2), token = token))
    }

    /**
     * A token of one space counts as no session.
     */
    @Test
    fun blankTokenIsNotLoggedIn() = assertFalse(save(" ").isLoggedIn())

    /**
     * With no tokenType given, the header is "Bearer " plus the token.
     */
    @Test
    fun headerFallsBackToBearer() = assertEquals("Bearer tok", save("tok").getAuthorizationHeader())
}
