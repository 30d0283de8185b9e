/*
 * Checks the main activity's drawer and its staff sign-in. One test opens each drawer link and the
 * terms and policy views, collects the ACTION_VIEW intents they start and compares them in order,
 * then checks the version label and the subscription item. The other reads MainViewModel's private
 * appSettings, waits for the launch to settle, taps the drawer header seven times to start
 * sign-in, answers it through GoogleAccountHost and expects the sign-in error with the email saved
 * but neither unlimited nor pro granted.
 */
package io.prirolor.dynamic.ui.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.navigation.NavigationView
import io.prirolor.dynamic.R
import io.prirolor.dynamic.host.GoogleAccountHost
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Test
    fun drawerItemsOpenTheirLinksAndTheSubscription() {
        val activity = startApp()
        val nav = activity.findViewById<NavigationView>(R.id.main_nav_view)
        // Takes the next started activity only if it is a view intent and returns its data, so a
        // missing or different intent shows as null in the list.
        fun opened(): String? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

        // Four links are menu items run through performIdentifierAction; terms and policy are
        // plain views clicked; the combined list keeps this order for the comparison.
        val links = listOf(R.id.action_more, R.id.action_community, R.id.action_feedback, R.id.action_desktop).map {
            nav.menu.performIdentifierAction(it, 0)
            opened()
        } + listOf(R.id.action_terms, R.id.action_policy).map {
            activity.findViewById<View>(it).performClick()
            opened()
        }
        assertEquals(listOf("https://www.vendor.example/mobile-manual", "https://www.vendor.example/mobile-community",
            "https://www.vendor.example/mobilefeedback", "https://vendor.example/desktop",
            "https://vendor.example/terms-of-use/", "https://vendor.example/privacy-policy/"), links)
        // The version label is the app_version string formatted with 4.0.5.
        assertEquals(activity.getString(R.string.app_version, "4.0.5"), activity.findViewById<TextView>(R.id.app_version).text)

        // The subscription menu item navigates within the app rather than starting a view intent.
        nav.menu.performIdentifierAction(R.id.subscription_dest, 0)
        settle { activity.navController.currentDestination?.id == R.id.subscription_dest }
        assertEquals(R.id.subscription_dest, activity.navController.currentDestination?.id)
    }

    @Test
    fun staffSignInEndsOnTheStaffCheckWithoutUnlimited() {
        val activity = startApp()
        val root = activity.window.decorView
        val main = ViewModelProvider(activity)[MainViewModel::class.java]
        // Read by reflection from the view model's private field, so the test sees the same
        // settings object the app updates.
        val settings = MainViewModel::class.java.getDeclaredField("appSettings").apply { isAccessible = true }.get(main) as AppSettings
        // The launch has signed in anonymously, so the header asks for sign-in: the seventh tap opens it.
        settle { !main.getSignInRequired() || settings.hasKeys || texts(root).contains(activity.getString(R.string.error_cert)) }
        val header = activity.findViewById<NavigationView>(R.id.main_nav_view).getHeaderView(0)
        repeat(7) { header.performClick() }
        // Waits until a started-for-result activity, the sign-in request, is queued, then answers
        // it; the assert needs answerSignIn to return true.
        settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertTrue(GoogleAccountHost.answerSignIn(activity))

        val error = activity.getString(R.string.error_sign_in)
        settle { error in texts(root) }
        assertTrue(texts(root).toString(), error in texts(root))
        // The signed-in email is stored even though the staff check fails.
        assertEquals(GoogleAccountHost.EMAIL, settings.userEmail)
        assertFalse(main.getSignInRequired())
        assertFalse(settings.isUnlimited)
        assertFalse(settings.isPro)
    }
}
