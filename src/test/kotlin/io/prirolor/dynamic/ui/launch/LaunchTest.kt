package io.prirolor.dynamic.ui.launch

import android.view.View
import io.prirolor.dynamic.R
import io.prirolor.dynamic.settle
import io.prirolor.dynamic.startApp
import io.prirolor.dynamic.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @Test
    fun launchEndsOnTheCertificateError() {
        val activity = startApp()
        val root = activity.window.decorView
        val error = activity.getString(R.string.error_cert)
        settle { error in texts(root) }

        assertTrue(texts(root).toString(), error in texts(root))
        assertEquals(R.id.launch_dest, activity.navController.currentDestination?.id)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.main_toolbar).visibility)
    }
}
