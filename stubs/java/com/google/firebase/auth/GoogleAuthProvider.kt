// Stand-in for Firebase Auth's GoogleAuthProvider and AuthCredential (firebase-auth, not served on Maven
// Central): the credential keeps the Google id token and reads the email claim from its payload.
package com.google.firebase.auth

import android.util.Base64
import org.json.JSONObject

open class AuthCredential internal constructor(val provider: String, internal val email: String?)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken?.let { emailOf(it) })

    /** The id token is a JWT: header.payload.signature, the payload a base64url JSON object. */
    private fun emailOf(idToken: String): String? = try {
        val payload = String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
        JSONObject(payload).optString("email").ifEmpty { null }
    } catch (e: Exception) {
        null
    }
}
