/*
 * Shows an animated splash screen for three seconds, then opens the dashboard if the session
 * reports a login and the login screen otherwise. onCreate goes full screen before inflating the
 * layout, puts the entrance views into hidden or offset states, and animates them back. It also
 * starts three staggered looping dot animations. The glow's pulse loop is added only after its
 * entrance animation ends. The looping animator sets and the delayed main-thread callback are the
 * state onDestroy tears down.
 */
package com.valbeno.parent.activities

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.valbeno.parent.R
import com.valbeno.parent.session.SessionManager
import com.google.firebase.messaging.FirebaseMessaging

class SplashActivity : AppCompatActivity() {

    /**
     * Bound to the main looper, so the delayed navigation runs on the UI thread.
     */
    private val splashHandler = Handler(Looper.getMainLooper())

    // The dot and glow loops repeat forever, so they are kept here and cancelled at destroy.
    private val loopingAnimators = mutableListOf<AnimatorSet>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The token request is asynchronous and its result is only logged, with the exception on
        // failure, so it never delays or changes navigation.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("FCM_TOKEN", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                val token = task.result
                Log.d("FCM_TOKEN", token)
            }

        // Must come before setContentView, because requestWindowFeature is rejected once content
        // has been added.
        makeFullScreen()
        setContentView(R.layout.activity_splash)

        val mainContent = findViewById<View>(R.id.mainContent)
        val logoCard = findViewById<View>(R.id.logoCard)
        val logoGlow = findViewById<View>(R.id.logoGlow)
        val appTitle = findViewById<View>(R.id.appTitle)
        val appSubtitle = findViewById<View>(R.id.appSubtitle)
        val footerBrand = findViewById<View>(R.id.footerBrand)

        val dotOne = findViewById<View>(R.id.dotOne)
        val dotTwo = findViewById<View>(R.id.dotTwo)
        val dotThree = findViewById<View>(R.id.dotThree)

        // Must run before the entrance animations, since animate() only sets end values and starts
        // from whatever state the views are in.
        prepareInitialState(
            mainContent = mainContent,
            logoCard = logoCard,
            logoGlow = logoGlow,
            appTitle = appTitle,
            appSubtitle = appSubtitle,
            footerBrand = footerBrand
        )

        startEntranceAnimations(
            mainContent = mainContent,
            logoCard = logoCard,
            logoGlow = logoGlow,
            appTitle = appTitle,
            appSubtitle = appSubtitle,
            footerBrand = footerBrand
        )

        // The 0, 180 and 360 ms delays offset the three 900 ms cycles, so the dots peak one after
        // another.
        animateLoadingDot(dotOne, 0)
        animateLoadingDot(dotTwo, 180)
        animateLoadingDot(dotThree, 360)

        // Fires 3000 ms after onCreate unless onDestroy removes it first.
        splashHandler.postDelayed({
            openLoginScreen()
        }, 3000)
    }

    private fun prepareInitialState(
        mainContent: View,
        logoCard: View,
        logoGlow: View,
        appTitle: View,
        appSubtitle: View,
        footerBrand: View
    ) {
        // Each starting value here is paired with an end value in startEntranceAnimations: alpha 0
        // to 1, scale 0.70 to 1, and translationY of 30, 24 and 20 pixels down to 0.
        mainContent.alpha = 0f

        logoCard.alpha = 0f
        logoCard.scaleX = 0.70f
        logoCard.scaleY = 0.70f

        logoGlow.alpha = 0f
        logoGlow.scaleX = 0.80f
        logoGlow.scaleY = 0.80f

        appTitle.alpha = 0f
        appTitle.translationY = 30f

        appSubtitle.alpha = 0f
        appSubtitle.translationY = 24f

        footerBrand.alpha = 0f
        footerBrand.translationY = 20f
    }

    private fun startEntranceAnimations(
        mainContent: View,
        logoCard: View,
        logoGlow: View,
        appTitle: View,
        appSubtitle: View,
        footerBrand: View
    ) {
        // All six ViewPropertyAnimators run at once, and start delays stagger the text. The
        // footer, for example, finishes at 750 + 700 = 1450 ms, well before the 3000 ms
        // navigation.
        mainContent.animate()
            .alpha(1f)
            .setDuration(400)
            .start()

        logoCard.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(850)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        logoGlow.animate()
            .alpha(0.85f)
            .scaleX(1.08f)
            .scaleY(1.08f)
            .setDuration(1100)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // The end action can run after the activity is gone, so the pulse is not started
                // then. It begins at its own first keyframe (scale 1.02, alpha 0.55), not at the
                // 1.08 and 0.85 the entrance left.
                if (!isDestroyed) startGlowPulse(logoGlow)
            }
            .start()

        appTitle.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(320)
            .setDuration(650)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        appSubtitle.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(500)
            .setDuration(650)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        footerBrand.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(750)
            .setDuration(700)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun animateLoadingDot(dot: View, delay: Long) {
        // The first and last keyframes match (0.25 to 1 to 0.25), so each restart continues from
        // the value the last cycle ended on.
        val alphaAnimator = ObjectAnimator.ofFloat(
            dot,
            View.ALPHA,
            0.25f,
            1f,
            0.25f
        ).apply {
            duration = 900
            // A start delay applies only before the first iteration, so the stagger persists as a
            // fixed phase offset between the dots.
            startDelay = delay
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        val scaleXAnimator = ObjectAnimator.ofFloat(
            dot,
            View.SCALE_X,
            0.75f,
            1.25f,
            0.75f
        ).apply {
            duration = 900
            startDelay = delay
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        val scaleYAnimator = ObjectAnimator.ofFloat(
            dot,
            View.SCALE_Y,
            0.75f,
            1.25f,
            0.75f
        ).apply {
            duration = 900
            startDelay = delay
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        AnimatorSet().apply {
            playTogether(
                alphaAnimator,
                scaleXAnimator,
                scaleYAnimator
            )
            start()
            // Kept so onDestroy can cancel the infinite loop.
            loopingAnimators.add(this)
        }
    }

    private fun startGlowPulse(logoGlow: View) {
        // All three animators share the 1600 ms duration, so scale and alpha stay in step.
        val scaleXAnimator = ObjectAnimator.ofFloat(
            logoGlow,
            View.SCALE_X,
            1.02f,
            1.10f,
            1.02f
        ).apply {
            duration = 1600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        val scaleYAnimator = ObjectAnimator.ofFloat(
            logoGlow,
            View.SCALE_Y,
            1.02f,
            1.10f,
            1.02f
        ).apply {
            duration = 1600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        val alphaAnimator = ObjectAnimator.ofFloat(
            logoGlow,
            View.ALPHA,
            0.55f,
            0.90f,
            0.55f
        ).apply {
            duration = 1600
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }

        AnimatorSet().apply {
            playTogether(
                scaleXAnimator,
                scaleYAnimator,
                alphaAnimator
            )
            start()
            // Kept in the same list as the dot sets so onDestroy cancels it too.
            loopingAnimators.add(this)
        }
    }

    private fun openLoginScreen() {
        // Skips navigation when the activity is already finishing or destroyed, so a second screen
        // is never launched from a dying splash.
        if (isFinishing || isDestroyed) return

        val sessionManager = SessionManager(this)

        // The session's login state alone picks the destination: DashboardActivity when true,
        // LoginActivity otherwise.
        val nextIntent = if (sessionManager.isLoggedIn()) {
            Intent(
                this,
                DashboardActivity::class.java
            )
        } else {
            Intent(
                this,
                LoginActivity::class.java
            )
        }

        startActivity(nextIntent)
        // Called right after startActivity so the platform fade replaces the default transition.
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    @Suppress("DEPRECATION")
    private fun makeFullScreen() {
        // Hides the title bar. FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars,
        // which the transparent bar colours leave visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }

    override fun onDestroy() {
        // Removing the pending three-second callback keeps openLoginScreen from running after
        // destroy and keeps the handler from holding this activity; cancelling the loops does the
        // same for the animators.
        splashHandler.removeCallbacksAndMessages(null)
        loopingAnimators.forEach { it.cancel() }
        super.onDestroy()
    }
}
