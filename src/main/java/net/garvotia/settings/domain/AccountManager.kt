/*
 * Keeps the signed-in Google account, and the bookmarks, user token, cache and app-wide state tied
 * to it, in step when the user signs in, switches, removes or deletes an account. A user change
 * signs in through AccountRepository and awaits the task, then syncs bookmarks and the user token
 * in that order. It then clears the cache directory, passes the account and token to
 * MainApplication.onUserChanged, and broadcasts success locally with the account as an extra.
 * Removal of the primary account and server deletion both end in changeToPrimaryAccount, which
 * signs back in with whatever the repository now reports as primary. Only changeAccount catches
 * errors and broadcasts a failure message before rethrowing.
 */
package net.garvotia.settings.domain

import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

import net.garvotia.MainApplication
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.system.SyncWorker
import net.garvotia.core.data.UserTokenRepository
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.domain.await
import net.garvotia.core.domain.sendLocalBroadcast
import net.garvotia.settings.data.AccountRepository
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.data.cloud.UsersCloudGateway
import net.garvotia.settings.data.model.Account

import timber.log.Timber

class AccountManager(context: Context) {

    /**
     * Local broadcast actions that listeners use to follow a user change; SUCCESS carries
     * EXTRA_ACCOUNT and FAILURE carries EXTRA_ERROR_MESSAGE.
     */
    companion object {
        const val ACTION_USER_CHANGE_START = "AccountManager.ACTION_USER_CHANGE_START"
        const val ACTION_USER_CHANGE_SUCCESS = "AccountManager.ACTION_USER_CHANGE_SUCCESS"
        const val ACTION_USER_CHANGE_FAILURE = "AccountManager.ACTION_USER_CHANGE_FAILURE"
        const val ACTION_USER_CHANGE_CANCELED = "AccountManager.ACTION_USER_CHANGE_CANCELED"
        const val ACTION_USER_DELETED = "AccountManager.ACTION_USER_DELETED"

        const val EXTRA_ACCOUNT = "AccountManager.ACCOUNT"
        const val EXTRA_ERROR_MESSAGE = "AccountManager.ERROR_MESSAGE"
    }

    /**
     * Each manager owns its own repository instances, and only the account repository needs the
     * context.
     */
    private val accountRepository = AccountRepository(context)
    private val alertsRepository = AlertsRepository()
    private val bookmarksRepository = BookmarksRepository()
    private val userTokenRepository = UserTokenRepository()
    private val usersCloudGateway = UsersCloudGateway()

    /**
     * signOut is awaited before signIn starts, so the sign-in never overlaps the old session; if
     * signOut throws, signIn is skipped.
     */
    suspend fun troubleShootingAccount(context: Context): net.garvotia.settings.data.model.Account {
        signOut()
        return signIn(context)
    }

    /**
     * Connect account with the given email.
     * @param context Current context.
     * @param email   User email.
     */
    suspend fun changeAccount(context: Context, email: String): net.garvotia.settings.data.model.Account {
        Timber.i("changeAccount $email")
        // START is sent before the try, so listeners always get START followed by either SUCCESS
        // or FAILURE.
        context.sendLocalBroadcast(Intent(ACTION_USER_CHANGE_START))

        return try {
            // Cancel periodic synchro
            SyncWorker.cancel(context)

            // Stop listening to bookmark changes of the previous user
            bookmarksRepository.removeBookmarksListener()

            // Logon account
            val account = accountRepository.signIn(email).await().toAccount()

            // Synchro data from server
            bookmarksRepository.sync(context, account)
            val token = userTokenRepository.sync(context, account)

            accountRepository.setPrimaryAccount(email)
            PrefUtils.clearUserSettings(context)

            // Reset cache
            context.cacheDir.deleteRecursively()

            // Notify user changed
            MainApplication.onUserChanged(context, account, token)

            // Alerts
            alertsRepository.fetchAll()

            // SUCCESS is sent after the alerts fetch, so if the fetch throws, FAILURE is broadcast
            // even though the primary account and settings have already switched.
            val intent = Intent(ACTION_USER_CHANGE_SUCCESS)
                    .putExtra(EXTRA_ACCOUNT, account)
            context.sendLocalBroadcast(intent)

            account
        } catch (throwable: Throwable) {
            Timber.e(throwable, "changeAccount")
            CrashlyticsUtils.logException(throwable)
            // ErrorUtils picks a string resource from the throwable, and the context resolves it
            // to text for the broadcast.
            val errorMessage = context.getString(ErrorUtils.getNetworkErrorMessage(throwable))
            val intent = Intent(ACTION_USER_CHANGE_FAILURE)
                    .putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
            context.sendLocalBroadcast(intent)
            Timber.w("changeAccount : ${accountRepository.primaryAccount.email}")
            // Rethrowing after the broadcast lets callers handle the original exception too.
            throw throwable
        }
    }

    /**
     * Connect new account.
     * @param context Current context.
     */
    suspend fun signIn(context: Context): net.garvotia.settings.data.model.Account {
        Timber.i("signIn")
        // Unlike changeAccount, nothing here catches, so a failed sign-in or sync leaves listeners
        // with START and no matching FAILURE.
        context.sendLocalBroadcast(Intent(ACTION_USER_CHANGE_START))

        val account = accountRepository.signIn().await().toAccount()

        // Synchro data from server
        bookmarksRepository.sync(context, account)
        val token = userTokenRepository.sync(context, account)

        // Reset cache
        context.cacheDir.deleteRecursively()

        // The cache is already cleared before the account is stored; the value returned by
        // addPrimaryAccount, not the raw sign-in result, is what onUserChanged and the broadcast
        // receive.
        val newAccount = accountRepository.addPrimaryAccount(account)
        MainApplication.onUserChanged(context, newAccount, token)

        val intent = Intent(ACTION_USER_CHANGE_SUCCESS)
                .putExtra(EXTRA_ACCOUNT, newAccount)
        context.sendLocalBroadcast(intent)

        return newAccount
    }

    /**
     * Connect primary account.
     */
    suspend fun signInWithPrimaryAccount(): net.garvotia.settings.data.model.Account {
        Timber.i("singInWithPrimaryAccount")
        val primaryAccount = accountRepository.primaryAccount
        // A default primary account is returned as is, without any network sign-in.
        if (primaryAccount.isDefault) return primaryAccount

        val signInAccount = accountRepository.signIn(primaryAccount.email).await()!!.toAccount()
        // If the fresh sign-in data differs from the stored primary, it replaces it, but the
        // caller gets signInAccount rather than addPrimaryAccount's result.
        if (signInAccount != primaryAccount) {
            accountRepository.addPrimaryAccount(signInAccount)
        }
        return signInAccount
    }

    /**
     * Disconnect account.
     */
    suspend fun signOut() {
        Timber.i("signOut")
        accountRepository.signOut().await()
    }

    fun onSignInCanceled(context: Context) {
        // Only informs listeners; no account state changes.
        context.sendLocalBroadcast(Intent(ACTION_USER_CHANGE_CANCELED))
    }

    /**
     * Get all registered accounts.
     * @return Return the list of connected accounts.
     */
    fun getAccounts(): Collection<net.garvotia.settings.data.model.Account> {
        Timber.i("getAccounts")
        return accountRepository.getAccounts()
    }

    /**
     * Get the primary account.
     * @return The account.
     */
    fun getPrimaryAccount(): net.garvotia.settings.data.model.Account {
        return accountRepository.primaryAccount
    }

    /**
     * Removes the given account; if it was the primary one, sign in with the primary account.
     * @param context Current context.
     * @param account Account to remove.
     */
    suspend fun removeAccount(context: Context, account: net.garvotia.settings.data.model.Account) {
        Timber.i("removeAccount")
        // The local entry is deleted before the primary check, so removing a non-primary account
        // sends no broadcast and keeps the current session.
        accountRepository.deleteAccount(account.email)

        if (!account.isPrimary) {
            return
        }

        // The repository is expected to report a new primary once the old one is deleted, and
        // changeToPrimaryAccount signs in with it.
        signOut()
        changeToPrimaryAccount(context)
    }

    /**
     * Delete the given account on the server, then switch back to the primary account.
     * @param context Current context.
     * @param account The account to delete.
     */
    suspend fun deleteAccount(context: Context, account: net.garvotia.settings.data.model.Account) {
        Timber.i("deleteAccount")
        try {
            // For a non-primary account the current session is ended before signing in with the
            // account to delete.
            if (!account.isPrimary) {
                signOut()
            }

            val signInAccount = accountRepository.signIn(account.email).await().toAccount()
            // The Google ID token becomes a Firebase credential; after the Firebase sign-in,
            // getIdToken(true) forces a fresh token for the server call.
            val credential = GoogleAuthProvider.getCredential(signInAccount.idToken, null)
            Firebase.auth.signInWithCredential(credential).await()!!.user
            val currentUser = Firebase.auth.currentUser!!
            val token = currentUser.getIdToken(true).await().token!!

            val userToken = userTokenRepository.sync(context, signInAccount)
            // The server deletion runs before any local deletion, so if it throws, bookmarks and
            // the stored account stay intact.
            usersCloudGateway.deleteCurrentUser(userToken, token)

            bookmarksRepository.delete(context, signInAccount)

            accountRepository.deleteAccount(signInAccount.email)
            accountRepository.revokeAccess(signInAccount).await()
        } catch (throwable: Throwable) {
            // On failure the app still returns to the primary account before rethrowing; if this
            // fallback itself throws, its exception replaces the original one.
            signOut()
            changeToPrimaryAccount(context)
            throw throwable
        }

        signOut()
        changeToPrimaryAccount(context)
    }

    /**
     * Shared by removeAccount and deleteAccount, and repeats the sync, cache reset and notify
     * steps of a normal sign-in without sending START.
     */
    private suspend fun changeToPrimaryAccount(context: Context) {
        val account = signInWithPrimaryAccount()
        // Synchro data from server
        bookmarksRepository.sync(context, account)
        account.run {
            val token = userTokenRepository.sync(context, this)
            context.cacheDir.deleteRecursively()
            MainApplication.onUserChanged(context, this, token)
        }

        // DELETED goes out before SUCCESS, so listeners see the deletion before the new account
        // arrives.
        context.sendLocalBroadcast(Intent(ACTION_USER_DELETED))

        context.sendLocalBroadcast(Intent(ACTION_USER_CHANGE_SUCCESS)
                .putExtra(EXTRA_ACCOUNT, account))
    }

    /**
     * photoUrl may be null, and in that case the account's photoUrl stays null.
     */
    private fun GoogleSignInAccount.toAccount() = net.garvotia.settings.data.model.Account(
        id = id,
        idToken = idToken,
        displayName = displayName,
        email = email,
        photoUrl = photoUrl?.toString(),
    )
}
