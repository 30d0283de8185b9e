package io.prirolor.dynamic.ui.subscription

import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.prirolor.dynamic.R
import io.prirolor.dynamic.billing.BillingViewModel
import io.prirolor.dynamic.host.PlayBillingService
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import io.prirolor.dynamic.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Launches the app with the Play Store's billing stand-in and starts billing, as a licensed launch does. */
fun startBilling(): Pair<MainActivity, BillingViewModel> {
    PlayBillingService.install()
    val activity = startApp()
    val billing = ViewModelProvider(activity)[BillingViewModel::class.java]
    billing.start()
    return activity to billing
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionTest {
    @Test
    fun offersAreListedAndSubscribeEndsUnpaid() {
        val (activity, billing) = startBilling()
        val root = activity.window.decorView
        activity.navController.navigate(R.id.subscription_dest)
        // The year price is awaited as the sign that the offers have loaded.
        settle { "$ 79.99" in texts(root) }

        val shown = texts(root)
        listOf("$ 4.99", "$ 39.99", "$ 79.99", "Save 33%", "($ 3.33 / month)").forEach { assertTrue(shown.toString(), it in shown) }

        // The year card: its free trial drives the button and the hint.
        activity.findViewById<ProWidget>(R.id.pro_year).findViewById<View>(R.id.card).performClick()
        // The year card's 30-day trial changes the button text.
        settle { activity.getString(R.string.pro_btn_trial, 30) in texts(root) }
        assertTrue(activity.getString(R.string.pro_hint_year, 30, "$ 39.99", "$ 3.33", 33) in texts(root))

        activity.findViewById<View>(R.id.btn_subscribe).performClick()
        // Subscribing is done once loading has finished; only then are the pro state and screen
        // checked.
        settle { billing.isLoading.value == false }
        assertFalse(billing.isPro)
        assertEquals(false, billing.isProLive.value)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loader_container).visibility)
        // An unpaid subscribe leaves the user on the subscription screen.
        assertEquals(R.id.subscription_dest, activity.navController.currentDestination?.id)
    }
}
