package com.valbeno.parent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.valbeno.parent.activities.SplashActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.FeePortal

/**
 * The start command, `mvn -q test -Dtest=StartApp` (outside the default test run): starts the
 * stand-in fee portal, launches SplashActivity against it as Android does, prints each screen that
 * opens with its texts, logs in as a student of stubs/portal/portal-data.json and prints the
 * Dashboard.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Port 0 picks a free port, so runs cannot clash with a fixed one.
        val portal = FeePortal.start()
        // Set before anything loads ApiClient, which reads the base URL once.
        System.setProperty("eyp.base_url", "http://127.0.0.1:${portal.address.port}/fees/")
        // This must run before any Retrofit class loads, so callbacks land on the main looper that
        // idle() runs.
        postRetrofitCallbacksToMainLooper()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            show(splash)

            val login = open(waitForScreen(splash))
            // These must match the school code, a student and a password in portal-data.json.
            // Otherwise waitForScreen fails and reports the last toast.
            println("Logging in: RPS01 / 1001 / ayesha123")
            login.findViewById<EditText>(R.id.edtInstituteCode).setText("RPS01")
            login.findViewById<EditText>(R.id.edtAdNo).setText("1001")
            login.findViewById<EditText>(R.id.edtPassword).setText("ayesha123")
            login.findViewById<View>(R.id.btnLogin).performClick()

            // Printing waits until the data has loaded, so the skeleton is not what gets shown.
            val dashboard = open(waitForScreen(login), show = false)
            val skeleton = dashboard.findViewById<View>(R.id.skeletonContainer)
            var tries = 0
            // At most 400 tries of 50 ms, which is 20 s.
            while (skeleton.visibility != View.GONE && tries++ < 400) idle(50)
            idle(400)
            show(dashboard)
        } finally {
            // Stops at once with no grace delay.
            portal.stop(0)
        }
    }

    /** Advances the main looper's clock (splash delay, Retrofit callbacks) until [from] starts a screen, for up to 20 s. */
    private fun waitForScreen(from: Activity): Intent {
        repeat(400) {
            shadowOf(from).nextStartedActivity?.let { return it }
            idle(50)
        }
        error("${from.javaClass.simpleName} opened no screen; last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Real time passes too, because OkHttp and the portal answer on their own threads while
        // the looper's clock is simulated.
        Thread.sleep(millis)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent, show: Boolean = true): Activity {
        // The intent is passed on, so the opened screen receives its extras.
        val activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className) as Class<Activity>, intent
        ).setup().get()
        if (show) show(activity)
        return activity
    }

    /** Prints the screen's name and the texts of its shown views, field hints in brackets. */
    private fun show(activity: Activity) {
        println("Screen: ${activity.javaClass.simpleName}")
        ShadowToast.getTextOfLatestToast()?.let { println("  (toast) $it") }
        fun walk(view: View) {
            // A hidden view hides its whole subtree, so walking stops here.
            if (!view.isShown) return
            when (view) {
                is TextInputLayout -> view.hint?.let { println("  [$it]") }
                is TextView -> view.text.toString().takeIf { it.isNotBlank() }?.let { println("  " + it.replace("\n", " / ")) }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
