/*
 * Walks the onboarding from the intro screen through the info screen to home, checking each
 * screen's content and that the showOnboarding setting is still true on the info screen and false
 * once home is reached. TestMedia.install supplies the MediaStore and the storage permissions that
 * the home screen reads.
 */
package io.prirolor.dynamic.ui.intro

import android.view.View
import android.widget.TextView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.shot
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.home.TestMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntroTest {
    @Test
    fun onboardingWalksIntroThenInfoThenHomeAndIsRememberedAsShown() {
        TestMedia.install()
        val activity = startApp()
        activity.navController.navigate(R.id.intro_nav)
        // The compare view marks the intro screen as shown.
        settle { activity.findViewById<View>(R.id.compare_view) != null }
        assertEquals(activity.getString(R.string.intro_title), activity.findViewById<TextView>(R.id.intro_title).text.toString())
        shot(activity.window.decorView, "intro")

        activity.findViewById<View>(R.id.btn_next).performClick()
        assertEquals(R.id.intro_info_dest, activity.navController.currentDestination?.id)
        settle { activity.findViewById<View>(R.id.info_main_msg) != null }
        // The info fragment is found through the nav host's child fragment manager so its
        // appSettings can be read.
        val info = activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as IntroInfoFragment
        assertTrue(info.appSettings.showOnboarding)
        // Requires at least one non-blank text other than the app name, so the info screen has
        // real content.
        assertTrue(texts(activity.window.decorView).any { it.isNotBlank() && it != activity.getString(R.string.app_name) })
        shot(activity.window.decorView, "intro_info")

        activity.findViewById<View>(R.id.btn_next).performClick()
        assertEquals(R.id.home_dest, activity.navController.currentDestination?.id)
        // The same settings object now reports the onboarding as done, after the second next
        // press.
        assertFalse(info.appSettings.showOnboarding)
        // intro_nav is popped: back from home does not return to the onboarding
        assertEquals(null, activity.navController.previousBackStackEntry?.destination?.parent?.id?.takeIf { it == R.id.intro_nav })
    }
}
