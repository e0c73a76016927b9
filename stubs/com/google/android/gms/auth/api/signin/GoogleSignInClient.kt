// Stands in for Google Sign-In's GoogleSignInClient (play-services-auth, left off the class path: it needs Google
// Play services). Every call fails as without Play services until a test signs a user in (FirebaseAuth.setTestUser);
// then a silent sign-in gives that account, and sign-out or revoking access ends it.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    /** Opens nothing here: the caller's activity gets back the result that the test gives it. */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.api.signin.SIGN_IN").setPackage(context.packageName)

    /** The signed-in account, if the options name no other one. */
    fun silentSignIn(): Task<GoogleSignInAccount> {
        if (!GoogleSignIn.available) return notAvailable()
        val account = GoogleSignIn.account
        val name = options.account?.name
        if (account == null || (name != null && name != account.email)) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        }
        return Tasks.forResult(account)
    }

    fun signOut(): Task<Void> = end()

    fun revokeAccess(): Task<Void> = end()

    private fun end(): Task<Void> {
        if (!GoogleSignIn.available) return notAvailable()
        GoogleSignIn.account = null
        return Tasks.forResult(null)
    }

    private fun <T> notAvailable(): Task<T> = Tasks.forException(
        ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google sign-in is a stand-in here"))
    )
}
