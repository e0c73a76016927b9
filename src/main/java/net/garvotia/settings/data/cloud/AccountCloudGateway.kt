/*
 * Wraps Google Sign-In for the account settings. Each call builds a fresh GoogleSignInOptions and
 * client from the context, so no sign-in state is held here between calls. The options request an
 * ID token for the app's web client id, plus email and profile, and can be pinned to one account
 * name. Callers either launch the interactive sign-in intent or make a silent attempt; sign-out
 * and revoke use the same client setup. Each returned Task carries the outcome to the caller,
 * while the attached listeners only log and report failures.
 */
package net.garvotia.settings.data.cloud

import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task

import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.settings.data.model.Account

import timber.log.Timber

class AccountCloudGateway(private val context: Context) {

    /**
     * Built with no account name, so the interactive flow lets the user pick any account on the
     * device; each read makes a new intent.
     */
    val signInIntent: Intent
        get() {
            Timber.i("getSignInIntent")

            val gso = getGoogleSignInOptions(context, accountName = null)
            val googleSignInClient = GoogleSignIn.getClient(context, gso)
            return googleSignInClient.signInIntent
        }

    /**
     * Tries to sign in without any UI, pinned to accountName when one is given. The caller must
     * read the task result, because the listeners below only log success and send failures to
     * crash reporting.
     */
    fun signIn(accountName: String? = null): Task<GoogleSignInAccount> {
        Timber.i("signIn accountName=$accountName")

        val gso = getGoogleSignInOptions(context, accountName)
        val googleSignInClient = GoogleSignIn.getClient(context, gso)
        return googleSignInClient.silentSignIn()
            .addOnSuccessListener {
                Timber.d("onSignedInSuccess ${it.email}")
            }
            .addOnFailureListener {
                Timber.e(it, "onSignedInFail ${it.message} (${it.getGoogleStatusMessageOrNull()})")
                CrashlyticsUtils.logException(it)
            }
    }

    fun signOut(): Task<*> {
        Timber.i("signOut")

        val gso = getGoogleSignInOptions(context, accountName = null)
        val googleSignInClient = GoogleSignIn.getClient(context, gso)
        return googleSignInClient.signOut()
            .addOnSuccessListener {
                Timber.d("onSignedOutSuccess")
            }
            .addOnFailureListener {
                // Unlike signIn, this passes only the message to the logger, so no stack trace is
                // logged.
                Timber.e("onSignedOutFail ${it.message} (${it.getGoogleStatusMessageOrNull()})")
                CrashlyticsUtils.logException(it)
            }
    }

    fun revokeAccess(account: Account): Task<*> {
        Timber.i("revokeAccess ${account.email}")

        // Uses the account's email as the account name, so the revoke targets that account's
        // grant.
        val gso = getGoogleSignInOptions(context, account.email)
        val googleSignInClient = GoogleSignIn.getClient(context, gso)
        return googleSignInClient.revokeAccess()
            .addOnSuccessListener {
                Timber.d("onRevokeAccessSuccess")
            }
            .addOnFailureListener {
                Timber.e("onRevokeAccessFail ${it.message} (${it.getGoogleStatusMessageOrNull()})")
                CrashlyticsUtils.logException(it)
            }
    }

    /**
     * Only an ApiException has a status code to name; any other throwable yields null, which the
     * log strings print as "null".
     */
    private fun Throwable.getGoogleStatusMessageOrNull(): String? {
        return (this as? ApiException)?.statusCode?.let { CommonStatusCodes.getStatusCodeString(it) }
    }

    companion object {
        private fun getGoogleSignInOptions(context: Context, accountName: String?): GoogleSignInOptions {
            val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
            if (accountName != null) {
                builder.setAccountName(accountName)
            }
            return builder.build()
        }
    }

}
