/*
 * Drives the synchronization preference from the state of the primary account. Each resume and
 * each account-change broadcast calls bindSync, which looks up the primary account. The lookup
 * result goes to bindAccount, which shows sync off for the default account or signs in with any
 * other. A lookup failure goes to bindAccountError, which opens a sign-in screen or shows an
 * error. Results from the sign-in and recovery screens feed back into bindSync, and
 * troubleshooting feeds back into bindAccount. Every state is written to the one preference, and
 * each state sets its own icon, text and click listener.
 */
package net.garvotia.settings.domain

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.Preference
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import java.io.FileNotFoundException
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.settings.data.AccountRepository
import net.garvotia.settings.data.model.Account
import timber.log.Timber

/**
 * Must be built while the fragment still accepts registerForActivityResult calls and already has a
 * view, because construction registers two launchers and reads viewLifecycleOwner.
 */
class AccountController(settingsFragment: SettingsFragment) {

    private val context = settingsFragment.requireContext()
    private val lifecycleObserver = settingsFragment.viewLifecycleOwner

    /**
     * Receiver for account changes.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.v("onReceive ${intent.action}")
            // Any broadcast this receiver gets reruns the whole primary-account lookup; the filter
            // set in onStart limits it to the user-change action.
            bindSync()
        }
    }

    /**
     * Result launcher for account sign in.
     */
    private val resultLauncher = settingsFragment.registerForActivityResult(
        StartActivityForResult(),
        ActivityResultCallback { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A successful sign-in screen still needs recoverFromSignIn to complete the
                // sign-in before rebinding; any other result code leaves the preference as it was.
                recoverFromSignIn()
            }
        }
    )

    /**
     * Result launcher for account recovery.
     */
    private val resultRecoveryLauncher = settingsFragment.registerForActivityResult(
        StartIntentSenderForResult(),
        ActivityResultCallback { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A resolved recovery restarts from the primary-account lookup instead of reusing
                // the account that failed.
                bindSync()
            }
        }
    )

    /**
     * Manage accounts.
     */
    private val accountManager = AccountManager(context)

    /**
     * Preference to bind.
     */
    private val preference: Preference

    init {
        val prefKey = context.getString(R.string.settings_synchronization)
        // Throws if the synchronization key is absent from the fragment's preference hierarchy, so
        // the preferences must be inflated before this controller is built.
        preference = settingsFragment.findPreference(prefKey)!!

        // Bind.
        settingsFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                val intentFilter = IntentFilter()
                intentFilter.addAction("AccountManager.ACTION_USER_CHANGE_SUCCESS")
                context.registerLocalReceiver(receiver, intentFilter)
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                // Binding on every resume refreshes the preference after returning from the
                // sign-in screen, the recovery screen or another app.
                bindSync()
            }

            override fun onPause(owner: LifecycleOwner) {
                // Any exception from unregistering is discarded, so onPause still reaches super
                // even when the receiver is not registered.
                runCatching {
                    context.unregisterLocalReceiver(receiver)
                }
                super.onPause(owner)
            }
        })
    }

    /**
     * Bind to sync account.
     */
    private fun bindSync() {
        Timber.d("bindSync")
        // The lookup and both handlers are passed to execute, with bindAccount for a result and
        // bindAccountError for a failure.
        lifecycleObserver.execute(
            block = accountManager::getPrimaryAccount,
            onSuccess = ::bindAccount,
            onError = ::bindAccountError
        )
    }

    /**
     * Gérer les erreurs de comptes.
     */
    private fun bindAccountError(e: Throwable) {
        // ResolvableApiException extends ApiException, so a resolvable failure from the lookup
        // also opens the sign-in screen rather than the error state.
        when (e) {
            is ApiException -> {
                val signInIntent = AccountRepository(context).getSignInIntent()
                resultLauncher.launch(signInIntent)
            }
            else -> {
                onSyncError(e)
            }
        }
    }

    /**
     * Bind to [account].
     */
    private fun bindAccount(account: Account) {
        // A default account counts as sync off, so no sign-in is attempted for it.
        if (account.isDefault) {
            Timber.d("\tSync Off: default account.")
            onSyncOff()
        } else {
            // The checking state shows the email while the sign-in runs; onSyncOn or onSyncError
            // then replaces it.
            onSyncChecking(account)
            lifecycleObserver.execute(
                block = accountManager::signInWithPrimaryAccount,
                onSuccess = { onSyncOn(account) },
                onError = ::onSyncError
            )
        }
    }

    /**
     * Recover from sign in.
     */
    private fun recoverFromSignIn() {
        Timber.d("recoverFromSignIn")
        preference.setSummary(R.string.ui_settings_sync_checking)

        // On success the flow rebinds from the primary-account lookup, so the new account passes
        // through bindAccount like any other.
        lifecycleObserver.execute(
            block = {
                accountManager.signIn(context)
            },
            onSuccess = {
                bindSync()
            },
            onError = ::onSyncError
        )
    }

    /**
     * Sync off.
     */
    private fun onSyncOff() {
        Timber.d("onSyncOff")

        preference.apply {
            setIcon(R.drawable.ic_settings_bookmarks_sync_off)
            setTitle(R.string.ui_settings_sync_off_title)
            setSummary(R.string.ui_settings_sync_off_summary)
            // Clicking the off state starts troubleshooting, whose resulting account comes back
            // through bindAccount.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                troubleShootingAccount()
                true
            }
        }
    }

    /**
     * Sync on checking.
     */
    private fun onSyncChecking(account: Account) {
        Timber.d("onSyncChecking")

        preference.apply {
            setIcon(R.drawable.ic_settings_bookmarks_sync_on)
            setTitle(R.string.ui_settings_sync_checking)
            summary = account.email
            // The click listener is cleared while checking, so troubleshooting cannot start during
            // a sign-in.
            onPreferenceClickListener = null
        }
    }

    /**
     * Sync on success.
     */
    private fun onSyncOn(account: Account) {
        Timber.d("onSyncOn")

        preference.apply {
            setIcon(R.drawable.ic_settings_bookmarks_sync_on)
            setTitle(R.string.ui_settings_sync_success)
            summary = account.email
            onPreferenceClickListener = null
        }
    }

    /**
     * Sync error.
     */
    private fun onSyncError(e: Throwable) {
        Timber.d("onSyncError ${e.message}")

        // For example, a FileNotFoundException shows the failure text, while an ApiException or
        // any other error shows the alert text.
        val errorStringRes = if (e is FileNotFoundException) {
            R.string.ui_settings_sync_failure
        } else {
            R.string.ui_settings_sync_alert
        }

        preference.apply {
            setIcon(R.drawable.ic_settings_bookmarks_sync_alert)
            setSummary(errorStringRes)
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The listener captures e, so this error decides the click action until the
                // preference is bound again.
                if (e is ResolvableApiException) {
                    try {
                        // Crée une requête de résolution à l'aide de [IntentSenderRequest]
                        val intentSender = e.resolution
                        val request = IntentSenderRequest.Builder(intentSender).build()
                        // A RESULT_OK from the recovery screen reruns bindSync.
                        resultRecoveryLauncher.launch(request)
                    } catch (e: IntentSender.SendIntentException) {
                        // Erreur qui ne peut être corrigée.
                        troubleShootingAccount()
                        Timber.e(e, "onSyncError")
                    }
                } else {
                    troubleShootingAccount()
                }
                true
            }
        }
    }

    /**
     * Troubleshoot the account.
     */
    private fun troubleShootingAccount() {
        Timber.d("troubleShootingAccount")

        // Troubleshooting ends in bindAccount or bindAccountError, so its outcome can reach any
        // state above, including another sign-in screen.
        lifecycleObserver.execute(
            block = {
                accountManager.troubleShootingAccount(context)
            },
            onSuccess = ::bindAccount,
            onError = ::bindAccountError
        )
    }
}
