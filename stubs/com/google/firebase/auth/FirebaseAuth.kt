// Stands in for Firebase Auth's FirebaseAuth (not served): nobody is signed in and sign-in fails, unless a test signs a user in with setTestUser.
package com.google.firebase.auth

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

        /** For tests only (the app never calls it): signs in a user with this id and ID token; null uid signs out. */
        @JvmStatic
        fun setTestUser(uid: String?, idToken: String?) {
            testUser = uid?.let { FirebaseUser(it, idToken) }
        }
    }
}
