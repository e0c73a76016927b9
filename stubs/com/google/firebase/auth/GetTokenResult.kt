// Stands in for Firebase Auth's GetTokenResult (not served): holds a user's ID token.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
