// Stands in for Firebase Auth's FirebaseUser (not served): the signed-in user, with its id and ID token.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, private val idToken: String?) {

    /** Gives the ID token the test signed the user in with, refreshed or not. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}
