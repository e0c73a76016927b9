/*
 * Holds two HTTP header name constants, one for a user token and one for a Firebase token.
 */
package net.garvotia.core.domain

object Headers {
    const val UserToken = "X-Nao-User-Token"

    const val FirebaseToken = "X-Nao-Firebase-Token"
}
