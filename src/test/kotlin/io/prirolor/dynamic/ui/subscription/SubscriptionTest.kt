package io.prirolor.dynamic.ui.subscription

import androidx.lifecycle.ViewModelProvider
import io.prirolor.dynamic.R
import io.prirolor.dynamic.billing.BillingViewModel
import io.prirolor.dynamic.host.PlayBillingService
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.shot
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionTest {
    @Test
    fun subscriptionScreenListsTheStoreOffers() {
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) { Exception("EXIT $status").printStackTrace(); Thread.getAllStackTraces().forEach { (t, st) -> if (t.name.contains("main") || st.any { it.className.contains("Crash") }) { System.err.println("THREAD " + t.name); st.take(30).forEach { System.err.println("   " + it) } } } }
        })
        org.robolectric.shadows.ShadowLog.stream = System.out
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("UNCAUGHT in " + t.name); e.printStackTrace() }
        PlayBillingService.install()
        val activity = startApp()
        val root = activity.window.decorView
        activity.navController.navigate(R.id.subscription_dest)
        // What LaunchFragment does after a licensed launch.
        ViewModelProvider(activity)[BillingViewModel::class.java].start()
        settle { "$ 39.99" in texts(root) }
        println(texts(root))
        shot(root, "subscription")
        assertTrue(texts(root).toString(), "$ 39.99" in texts(root))
    }
}
