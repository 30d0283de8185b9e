/*
 * Application class that Hilt instruments to start dependency injection app-wide.
 */
package io.prirolor.dynamic

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class App : Hilt_App()
