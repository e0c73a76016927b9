// Stands in for Firebase Auth's GoogleAuthProvider (not served): makes the credential of a Google sign-in.
package com.google.firebase.auth

object GoogleAuthProvider {
    /**
     * Both tokens are ignored here; the SDK throws when neither is given.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com")
}
