package com.valbeno.parent

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.valbeno.parent.activities.DashboardActivity
import com.valbeno.parent.activities.LoginActivity
import com.valbeno.parent.activities.SplashActivity
import com.valbeno.parent.models.LoginResponse
import com.valbeno.parent.models.StudentData
import com.valbeno.parent.session.SessionManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun nextScreenAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun opensLoginWithoutSessionAndDashboardWithOne() {
        assertEquals(LoginActivity::class.java.name, nextScreenAfterSplash())

        SessionManager(RuntimeEnvironment.getApplication()).saveLoginSession(
            LoginResponse(success = true, student = StudentData(studentId = 7, schoolId = 2), token = "t")
        )
        assertEquals(DashboardActivity::class.java.name, nextScreenAfterSplash())
    }
}
