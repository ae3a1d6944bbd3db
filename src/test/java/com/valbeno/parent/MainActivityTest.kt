/*
 * A single Robolectric test checks that MainActivity draws edge to edge with a transparent status
 * bar and pads its root view by the system-bar insets it is given.
 */
package com.valbeno.parent

import android.graphics.Color
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.valbeno.parent.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensEdgeToEdgeAndPadsRootBySystemBars() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Color.TRANSPARENT, a.window.statusBarColor)
        val root = a.findViewById<View>(R.id.main)
        // Insets.of takes left, top, right and bottom, and each value must arrive in the matching
        // padding of the root.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        assertEquals(listOf(1, 2, 3, 4), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }
}
