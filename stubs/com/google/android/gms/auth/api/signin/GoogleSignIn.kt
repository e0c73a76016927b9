// Stands in for Google Sign-In's GoogleSignIn (play-services-auth, left off the class path: it needs Google Play
// services): gives the sign-in client. Nobody is signed in until a test signs a user in (FirebaseAuth.setTestUser).
package com.google.android.gms.auth.api.signin

import android.content.Context
import com.google.android.gms.common.api.Scope

/**
 * There is no getLastSignedInAccount here, unlike the real GoogleSignIn.
 */
object GoogleSignIn {

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    /** False until a test signs a user in: until then every call fails, as without Play services. */
    @Volatile
    internal var available = false

    /** The account a test signed in, until the app signs it out or revokes its access. */
    @Volatile
    internal var account: GoogleSignInAccount? = null

    /** For tests only, through FirebaseAuth.setTestUser: signs in this account; null ends the stand-in's service. */
    internal fun setTestAccount(id: String?, idToken: String?, email: String?, displayName: String?) {
        available = id != null
        // play-services-base's account: id, ID token, email, name, no given or family name nor photo, an expiry
        // (seconds) that never comes, its obfuscated id and no granted scope
        account = id?.let {
            GoogleSignInAccount.zaa(it, idToken, email, displayName, null, null, null, Long.MAX_VALUE / 1000, it, emptySet<Scope>())
        }
    }
}
