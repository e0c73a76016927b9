// Stands in for Firebase Auth's FirebaseAuth (not served): nobody is signed in and sign-in fails, unless a test signs a user in with setTestUser (into Google sign-in's stand-in too).
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {

    val currentUser: FirebaseUser? get() = testUser

    /** Succeeds with the test's user, whatever the credential; fails while there is none. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = testUser
            ?: return Tasks.forException(FirebaseException("No Firebase user: sign-in is a stand-in here"))
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        internal val instance = FirebaseAuth()

        @Volatile
        private var testUser: FirebaseUser? = null

        /**
         * For tests only (the app never calls it): signs in a user with this id and ID token, and the same user
         * (with this email and name) into Google sign-in's stand-in; null uid signs out of both.
         */
        @JvmStatic
        fun setTestUser(uid: String?, idToken: String?, email: String?, displayName: String?) {
            testUser = uid?.let { FirebaseUser(it, idToken) }
            GoogleSignIn.setTestAccount(uid, idToken, email, displayName)
        }
    }
}
