/*
 * Logs a Firebase screen_view event for a fragment, using the simple name of its runtime class as
 * both the screen name and screen class parameters.
 */
package io.prirolor.dynamic.analytics

import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

fun Fragment.logScreenOpen() {
    val screenName = javaClass.simpleName

    Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
        param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        param(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
    }
}
