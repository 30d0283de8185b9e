/*
 * Checks that a purchase's original JSON carries a valid SHA1withRSA signature under a
 * Base64-encoded X.509 public key. The Purchase overload passes its JSON and signature to the
 * string overload, which rejects null inputs, builds the key with generatePublicKey and hands it
 * to verify. Missing inputs and thrown exceptions are recorded in Crashlytics and reported as
 * false.
 */
package io.prirolor.dynamic.billing

import android.util.Base64
import android.util.Log
import com.android.billingclient.api.Purchase
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object Security {

    /// Verifies that the purchase's original JSON was signed with the given
    /// Base64-encoded public key. Returns true if the signature is valid.
    fun verifyPurchase(playKey: String?, purchase: Purchase): Boolean {
        return verifyPurchase(playKey, purchase.originalJson, purchase.signature)
    }

    fun verifyPurchase(playKey: String?, original: String?, signature: String?): Boolean {
        // The message records only whether each value is present, not the values.
        if (playKey == null || original == null || signature == null) {
            val exception = IllegalArgumentException(
                "playKey: ${playKey != null} original: ${original != null} signature: ${signature != null}"
            )
            Firebase.crashlytics.recordException(exception)
            return false
        }
        return try {
            // Bad Base64 or key encoding throws and is caught below, while a wrong signature only
            // makes verify return false.
            verify(generatePublicKey(playKey), original, signature)
        } catch (e: Exception) {
            Log.e("Security", "verifyPurchase Exception:", e)
            Firebase.crashlytics.recordException(e)
            false
        }
    }

    /// Generates a PublicKey instance from a string containing the
    /// Base64-encoded public key.
    ///
    /// @param playKey Base64-encoded public key
    private fun generatePublicKey(playKey: String): PublicKey {
        val decodedKey = Base64.decode(playKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val base64Sig = Base64.decode(signature, Base64.DEFAULT)
        val signAlgo = "SHA1withRSA"

        val signatureVf = Signature.getInstance(signAlgo)
        signatureVf.initVerify(publicKey)
        // Kotlin's toByteArray encodes as UTF-8, so the check passes only if the signer also
        // signed the UTF-8 bytes.
        signatureVf.update(signedData.toByteArray())

        return signatureVf.verify(base64Sig)
    }
}
