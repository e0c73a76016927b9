// Stands in for Firebase Auth's AuthCredential (not served): a sign-in credential; zza() gives its provider's name.
package com.google.firebase.auth

class AuthCredential internal constructor(private val provider: String) {
    fun zza(): String = provider
}
