/*
 * Starts the app and waits until the launch screen shows a given error text. With no licence
 * accepted the launch ends on the certificate error, stored keys the licence refuses are cleared,
 * and a stored user not on the staff list stops on the sign-in error while the keys stay.
 * storedSettings opens the same encrypted preferences through AppModule before startApp, so what a
 * test writes is what the launch reads.
 */
package io.prirolor.dynamic.ui.launch

import android.view.View
import io.prirolor.dynamic.R
import io.prirolor.dynamic.di.AppModule
import io.prirolor.dynamic.hostApp
import io.prirolor.dynamic.model.AppKeys
import io.prirolor.dynamic.model.AppSettings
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @Test
    fun launchEndsOnTheCertificateError() {
        val activity = launchUntil(R.string.error_cert)
        assertEquals(R.id.launch_dest, activity.navController.currentDestination?.id)
        // The toolbar is hidden but keeps its space (INVISIBLE, not GONE) on the launch screen.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.main_toolbar).visibility)
    }

    @Test
    fun storedKeysThatTheLicenceRefusesAreCleared() {
        val settings = storedSettings()
        // Stores keys under billing, dynamicKey and dynamicCert for the launch to check.
        settings.saveKeys(AppKeys(mapOf("billing" to "b", "dynamicKey" to 7L, "dynamicCert" to "c")))

        launchUntil(R.string.error_cert)
        // The refused keys are gone after the launch.
        assertFalse(settings.hasKeys)
    }

    @Test
    fun aUserMissingFromTheStaffListStopsTheLaunchBeforeTheKeys() {
        val settings = storedSettings()
        settings.saveKeys(AppKeys(mapOf("billing" to "b", "dynamicKey" to 7L, "dynamicCert" to "c")))
        settings.saveUser("someone@example.com")

        launchUntil(R.string.error_sign_in)
        // The keys survive because the launch stopped at the user check, before the keys were
        // looked at.
        assertTrue(settings.hasKeys)
    }

    /** The app's own encrypted settings, as its AppModule opens them. */
    private fun storedSettings(): AppSettings {
        hostApp()
        return AppModule().run { provideAppSettings(provideEncryptedSharedPreferences(RuntimeEnvironment.getApplication())) }
    }

    private fun launchUntil(message: Int): MainActivity {
        val activity = startApp()
        val root = activity.window.decorView
        val text = activity.getString(message)
        settle { text in texts(root) }
        // Repeats the check with every text on screen as the failure message, so a wrong screen is
        // visible in the report.
        assertTrue(texts(root).toString(), text in texts(root))
        return activity
    }
}
