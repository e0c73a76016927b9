/*
 * Keeps a settings switch in step with the stored offline database mode and switches between
 * "full" and "lite" modes. Construction finds the preference, installs click and cancel listeners,
 * reads the current mode and subscribes to DatabaseWorker progress. A click re-reads the mode from
 * MetaDatabaseGateway before choosing a direction. Going to full passes a connectivity check, and
 * on a non-Wi-Fi connection a confirmation dialog, before the download starts; going to lite asks
 * for confirmation before the worker deletes. Worker callbacks drive the progress display, and
 * error, cancel and completion re-read the stored mode so the switch shows what is actually
 * stored.
 */
package net.garvotia.settings.domain

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.preference.Preference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.Connectivity
import net.garvotia.core.domain.PermissionResponse
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.execute
import net.garvotia.settings.ui.SupportDialogFragment
import net.garvotia.settings.ui.SwitchProgressPreference
import net.garvotia.updater.system.DatabaseWorker
import timber.log.Timber

/**
 * Reads requireContext and viewLifecycleOwner at construction, so it must be created while the
 * fragment's view exists.
 */
class DatabaseOfflineController(
    private val settingsFragment: SettingsFragment
) {

    private val context: Context = settingsFragment.requireContext()
    private val lifecycleObserver: LifecycleOwner = settingsFragment.viewLifecycleOwner
    private val metaDatabaseGateway = MetaDatabaseGateway()

    /**
     * Holds the last mode read or set. In this class it is only read by the click log, so it never
     * decides a switch.
     */
    private var currentDatabaseMode: String? = null
    private lateinit var preference: SwitchProgressPreference

    private val onDatabasePreferenceClickListener =
        Preference.OnPreferenceClickListener {
            Timber.v("onDatabaseModeChange / Current mode : $currentDatabaseMode")
            toggleDatabaseMode()
            // Returning true marks the click as handled.
            true
        }

    private val progressListener = object : DatabaseWorker.ProgressListener {
        override suspend fun setDownloadMode(mode: Int) {
            // Only mode 1 enables the switch. Most callbacks below skip their updates while it is
            // disabled.
            preference.isEnabled = (mode == 1)
        }

        override suspend fun onDownloadStart() {
            preference.apply {
                if (isEnabled) {
                    setProgressTitle(R.string.ui_database_downloading)
                    showProgress(true)
                }
            }
        }

        override suspend fun onDownloadProgress(progress: Int) {
            preference.apply {
                if (isEnabled) {
                    setProgressTitle(R.string.ui_database_downloading)
                    showProgress(progress, true)
                }
            }
        }

        override suspend fun onDownloadSuccess() {
            preference.apply {
                if (isEnabled) {
                }
            }
        }

        override suspend fun onSetupStart() {
            preference.apply {
                if (isEnabled) {
                    setProgressTitle(R.string.ui_database_settingUp_title)
                    showProgress(false)
                }
            }
        }

        override suspend fun onDeleteStart() {
            // Forces the enabled state first, so deletion progress shows even if an earlier mode
            // disabled the switch.
            setDownloadMode(1)
            preference.apply {
                setProgressTitle(R.string.ui_database_deleting_title)
                showProgress(false)
            }
        }

        override suspend fun onError() {
            preference.apply {
                if (isEnabled) {
                    hideProgress()
                    // Re-reading the stored mode turns the switch back to what is really stored
                    // after a failed run.
                    bindDatabaseMode()
                }
            }
        }

        override suspend fun onCompleted() {
            preference.apply {
                // Re-enables the switch unconditionally, unlike the other callbacks, so a run that
                // ends while disabled still leaves a usable switch.
                isEnabled = true
                hideProgress()
                bindDatabaseMode()
            }
        }

        override suspend fun onCancel() {
            preference.apply {
                if (isEnabled) {
                    hideProgress()
                    bindDatabaseMode()
                }
            }
        }
    }

    init {
        val toggleDatabasePref = context.getString(R.string.settings_schedules_offline)
        // The !! throws at construction if the screen has no preference under this key.
        preference = settingsFragment.findPreference(toggleDatabasePref)!!
        preference.setOnPreferenceClickListener(onDatabasePreferenceClickListener)
        // The checked state follows the stored database mode, not the click
        preference.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, _ ->
                false
            }
        preference.setCancelClickListener {
            // The cancel button stops the worker. The switch updates through onCancel, not here.
            DatabaseWorker.cancel(preference.context)
        }
        bindDatabaseMode()

        // DatabaseWorker Progress Listener
        settingsFragment.viewLifecycleOwner.let { lifecycleOwner ->
            DatabaseWorker.observe(context, lifecycleOwner, progressListener)
        }
    }

    private fun bindDatabaseMode() {
        // Passes a loader and a result callback to execute. The checked state is set only in the
        // callback.
        lifecycleObserver.execute({ metaDatabaseGateway.getDatabaseMode() }, { databaseMode ->
            Timber.d("bindDatabaseMode $databaseMode")
            currentDatabaseMode = databaseMode
            // Only "full" checks the switch. Then "lite", null or any other value leaves it
            // unchecked.
            preference.setChecked("full" == databaseMode)
        })
    }

    private fun toggleDatabaseMode() {
        Timber.d("toggleDatabaseMode")
        // Uses a fresh read rather than the cached field. A value that is neither "full" nor
        // "lite" makes the click do nothing.
        lifecycleObserver.execute({ metaDatabaseGateway.getDatabaseMode() }, { currentDatabaseMode ->
            if ("full" == currentDatabaseMode) {
                switchToLiteMode()
            } else if ("lite" == currentDatabaseMode) {
                switchToFullMode()
            }
        })
    }

    private fun switchToFullMode() {
        Timber.d("switchToFullMode")
        downloadOnWifi(object : PermissionResponse {
            override fun permissionGranted() {
                DatabaseWorker.downloadFullDatabase(context)
                // Runs after the download is queued. StateHelper's flag limits the dialog to the
                // first full download.
                showSupportDialog()
            }

            override fun permissionDenied() {
                // On refusal, the switch is set unchecked and the cached mode to "lite" without
                // touching stored data.
                setOfflineChecked(false)
            }
        })
    }

    private fun showSupportDialog() {
        Timber.d("showSupportDialog")
        val stateHelper = StateHelper(context)
        if (!stateHelper.isSupportDialogShown()) {
            SupportDialogFragment().show(
                settingsFragment.childFragmentManager,
                "SupportDialogFragment"
            )
            // The flag is stored right after show, so any later full download skips the dialog.
            stateHelper.setSupportDialogShown(true)
        }
    }

    private fun switchToLiteMode() {
        Timber.d("switchToLiteMode")
        // Nothing changes until the positive button is pressed. Cancel leaves the stored mode and
        // the switch as they were.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.ui_database_download_switch_lite_title)
            .setMessage(R.string.ui_database_download_switch_lite_text)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.ui_database_download_switch_lite_delete) { _, _ ->
                DatabaseWorker.switchToLiteDatabase(context)
            }
            .show()
    }

    private fun setOfflineChecked(checked: Boolean) {
        Timber.d("setOfflineChecked $checked")
        // Updates only the cached field and the switch, not the stored mode.
        currentDatabaseMode = if (checked) "full" else "lite"
        preference.setChecked(checked)
    }

    private fun downloadOnWifi(response: PermissionResponse) {
        // With no connection, neither callback of response runs, so the switch is left unchanged.
        // On Wi-Fi, the download is granted without a prompt. Any other connection asks first.
        if (!Connectivity.isConnected(context)) {
            onNotConnected()
        } else if (Connectivity.isConnectedWifi(context)) {
            response.permissionGranted()
        } else {
            askPermission(
                R.string.ui_database_download_permission_title,
                R.string.ui_database_download_permission_wifi_text,
                response
            )
        }
    }

    private fun askPermission(
        titleResId: Int,
        messageResId: Int,
        response: PermissionResponse
    ) {
        MaterialAlertDialogBuilder(context)
            .setTitle(titleResId)
            .setMessage(messageResId)
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                response.permissionDenied()
                // Each button calls its callback before dismissing. The callback runs even if the
                // dialog is already closing.
                dialog.dismiss()
            }
            .setPositiveButton(R.string.ui_download) { dialog, _ ->
                response.permissionGranted()
                dialog.dismiss()
            }
            .show()
    }

    private fun onNotConnected() {
        // Only an OK button is shown, with no listener, so the user just acknowledges and no mode
        // change follows.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.ui_database_download_error_noNetwork_title)
            .setMessage(R.string.ui_database_download_error_noNetwork_text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
