// Stands in for Firebase Auth's AuthResult (not served): holds the user a sign-in gave.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
