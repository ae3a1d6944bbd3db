/*
 * Robolectric tests of SplashActivity: where it leads with and without a saved session, and that
 * its repeating animations stop once it is destroyed. nextScreenAfterSplash builds a splash, moves
 * the main looper's clock 3 seconds ahead and returns the class name of the screen it started, or
 * null if it started none.
 */
package com.valbeno.parent

import android.os.Looper
import android.view.View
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
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun nextScreenAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs every task posted for up to 3 seconds of fake time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun opensLoginWithoutSessionAndDashboardWithOne() {
        // Nothing has been saved in this test's application yet, so the splash leads to Login.
        assertEquals(LoginActivity::class.java.name, nextScreenAfterSplash())

        SessionManager(RuntimeEnvironment.getApplication()).saveLoginSession(
            LoginResponse(success = true, student = StudentData(studentId = 7, schoolId = 2), token = "t")
        )
        // Each call builds a new splash, and with a saved session this one leads to the Dashboard.
        assertEquals(DashboardActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun loopingAnimationsStopWhenTheSplashIsDestroyed() {
        // Frames follow the clock in 100 ms steps, so the dots and the glow are seen as they run.
        ShadowChoreographer.setPaused(true)
        val looper = shadowOf(Looper.getMainLooper())
        // Advances in whole 100 ms steps: 1000 gives 10 idles, and a remainder under 100 ms is
        // dropped.
        fun advance(millis: Long) = repeat((millis / 100).toInt()) { looper.idleFor(Duration.ofMillis(100)) }
        // Destroyed while the glow still scales in, and once the splash has moved on.
        for (destroyAfterMillis in listOf(500L, 3000L)) {
            val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
            advance(destroyAfterMillis)
            val dot = controller.get().findViewById<View>(R.id.dotOne)
            val glow = controller.get().findViewById<View>(R.id.logoGlow)
            // The views are taken before destroy so their values can still be compared afterwards.
            controller.destroy()
            advance(1000)
            // After a further 1000 ms, an animation that kept running would still change alpha or
            // scale within the next 300 ms, so equal values show that both have stopped.
            val shown = listOf(dot.alpha, glow.scaleX)
            advance(300)
            assertEquals(shown, listOf(dot.alpha, glow.scaleX))
        }
    }
}
