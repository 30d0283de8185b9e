// Stand-in for the Google account service behind Google sign-in (play-services-auth is real, but no Google
// Play services run under Robolectric): answers the sign-in screen the app started for result with one local
// account, as the real sign-in activity does: the account with its email and an id token (a JWT whose payload
// carries the email), and a success status.
package io.prirolor.dynamic.host

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import org.robolectric.Shadows.shadowOf

object GoogleAccountHost {
    const val EMAIL = "local.user@example.com"

    /** Answers the sign-in intent [activity] started for result; false if it started none. */
    fun answerSignIn(activity: Activity): Boolean {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return false
        val token = listOf("""{"alg":"none"}""", """{"email":"$EMAIL"}""").joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        // GoogleSignInAccount's own factory (named zaa in play-services-auth): id, id token, email, display name,
        // given and family name, photo, expiry (s), obfuscated id, granted scopes.
        val account = GoogleSignInAccount.zaa("1", token, EMAIL, "Local user", null, null, null, Long.MAX_VALUE, "1", emptySet<Scope>())
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        return true
    }
}
