// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served on Maven Central): a local,
// in-memory account store. Anonymous sign-in makes a user with a generated uid; a Google credential signs in
// with the email its id token carries, if any; signOut clears the current user.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(newUid(), null, true))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        signIn(FirebaseUser(newUid(), credential.email, false))

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun newUid(): String = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val default by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = default
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val isAnonymous: Boolean)

class AuthResult internal constructor(val user: FirebaseUser?)
