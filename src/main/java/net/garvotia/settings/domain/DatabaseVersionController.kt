/*
 * Keeps one settings preference in step with the locally installed schedule database and the
 * newest version reported by the cloud gateway. On construction it shows the validity period of
 * the installed data, runs a silent cloud check, and subscribes to worker progress; a local
 * broadcast received while registered re-runs the check. Each lookup goes through execute with the
 * fragment's view lifecycle owner, and its result is written to the same preference's title, icon,
 * summary, click action or progress state. The click action switches between starting a download
 * and a forced, uncached check, depending on whether the remote version is newer than the
 * installed one.
 */
package net.garvotia.settings.domain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.format.Formatter
import android.util.Pair
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.Preference
import java.text.DateFormat
import java.util.Locale
import net.garvotia.R
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.settings.ui.ProgressPreferenceCompat
import net.garvotia.updater.data.cloud.DatabaseCloudGateway
import net.garvotia.updater.data.model.DatabaseVersion
import net.garvotia.updater.domain.UpdaterHelper
import net.garvotia.updater.system.DatabaseWorker
import timber.log.Timber

/**
 * Controls data display of database version and update status in
 * a preference. The preference must be a ProgressPreferenceCompat.
 */
class DatabaseVersionController(settingsFragment: SettingsFragment) {

    private val context = settingsFragment.requireContext()
    /**
     * Despite its name this holds a LifecycleOwner, the view lifecycle, and is passed to every
     * execute call below.
     */
    private val lifecycleObserver = settingsFragment.viewLifecycleOwner
    private val metaDatabaseGateway = MetaDatabaseGateway()
    private val updaterHelper = UpdaterHelper(context)

    /**
     * Each update broadcast repeats the silent check and rebinds the stored last available
     * version.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.v("onReceive ${intent.action}")
            bindDatabaseUpdate()
        }
    }

    private val progressListener = object : DatabaseWorker.ProgressListener {

        override suspend fun setDownloadMode(value: Int) {
            Timber.v("setDownloadMode $value")

            // Only mode 2 enables the preference; any other mode disables it, and the download and
            // setup callbacks below then return early, so no progress is drawn.
            preference.isEnabled = value == 2
        }

        override suspend fun onDownloadStart() {
            if (!preference.isEnabled)
                return

            preference.setProgressTitle(R.string.ui_database_downloading)
            // Progress without a value, cancelable so the cancel listener set in init can stop the
            // worker.
            preference.showProgress(cancelable = true)
        }

        override suspend fun onDownloadProgress(progress: Int) {
            if (!preference.isEnabled)
                return

            preference.setProgressTitle(R.string.ui_database_downloading)
            preference.showProgress(progress, cancelable = true)
        }

        override suspend fun onDownloadSuccess() {
            if (!preference.isEnabled)
                return
        }

        // Setup is shown as not cancelable, so the cancel button cannot be used during this phase.
        override suspend fun onSetupStart() {
            if (!preference.isEnabled)
                return

            preference.setProgressTitle(R.string.ui_database_settingUp_title)
            preference.showProgress(cancelable = false)
        }

        override suspend fun onDeleteStart() {
            // Mode 1 disables the preference while a delete runs.
            setDownloadMode(1)
        }

        override suspend fun onError() {
            if (!preference.isEnabled)
                return

            preference.hideProgress()
        }

        // Re-enables unconditionally, so the preference recovers from any mode set earlier,
        // including the delete case.
        override suspend fun onCompleted() {
            preference.isEnabled = true
            preference.hideProgress()
        }

        override suspend fun onCancel() {
            preference.hideProgress()
        }
    }

    /**
     * Assigned in init before the worker observer is attached, so the listener callbacks see it
     * initialised.
     */
    private lateinit var preference: ProgressPreferenceCompat

    init {
        val prefKey = context.getString(R.string.settings_schedules_update)
        // Precondition: the screen must hold a preference with this key, and it must be a
        // ProgressPreferenceCompat, or construction throws.
        preference = settingsFragment.findPreference(prefKey)!!
        preference.setCancelClickListener {
            DatabaseWorker.cancel(context)
        }
        settingsFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)

                val intentFilter = IntentFilter()
                intentFilter.addAction("net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED")
                // The receiver is registered in onStart and unregistered in onPause.
                context.registerLocalReceiver(receiver, intentFilter)
            }

            override fun onPause(owner: LifecycleOwner) {
                try {
                    // A failing unregister is swallowed so onPause continues.
                    context.unregisterLocalReceiver(receiver)
                } catch (t: Throwable) {
                    // Ignored
                }
                super.onPause(owner)
            }
        })

        // Validity dates set the title and summary; the update binding then sets the icon and
        // click action.
        bindDatabaseVersion()
        bindDatabaseUpdate()

        DatabaseWorker.observe(context, settingsFragment.viewLifecycleOwner, progressListener)
    }

    private fun bindDatabaseUpdate() {
        Timber.d("bindDatabaseUpdate")
        checkForDatabaseUpdate(silent = true)
        // Binds the version stored by UpdaterHelper; the check on the line above rebinds with the
        // fresh result when it succeeds.
        bindDatabaseUpdate(updaterHelper.getLastDatabaseVersionAvailable())
    }

    private fun checkForDatabaseUpdate(silent: Boolean) {
        Timber.d("checkForDatabaseUpdate")

        // Silent checks leave the preference untouched and may use the cache; a user-triggered
        // check shows progress and passes noCache = true.
        if (!silent) {
            preference.setProgressTitle(R.string.ui_settings_schedules_database_checking)
            preference.showProgress(false)
        }

        execute(lifecycleObserver, {
            val databaseCloudGateway = DatabaseCloudGateway()
            databaseCloudGateway.getLastDatabaseVersion(
                this.context,
                noCache = !silent
            )
        }, {
            // Records the fetched version through UpdaterHelper before binding it.
            updaterHelper.updateLastCheck(it)
            bindDatabaseUpdate(it)
        }, {
            Timber.e("checkForDatabaseUpdate")
            CrashlyticsUtils.logException(it)

            // On failure the installed validity is rebound, whose final step also hides any
            // progress shown for a non-silent check.
            bindDatabaseVersion(it)
        })
    }

    private fun bindDatabaseVersion() {
        Timber.d("bindDatabaseVersion")

        // Progress stays visible until the fourth lambda, which hides it after both success and
        // failure.
        preference.showProgress(false)
        execute(lifecycleObserver, {
            val startDate = metaDatabaseGateway.getServiceStart()
            val endDate = metaDatabaseGateway.getServiceEnd()
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
            val startDateStr = dateFormat.format(startDate)
            val endDateStr = dateFormat.format(endDate)

            val title = context.getString(R.string.ui_settings_schedules_database_up_to_date)
            val summary = context.getString(
                R.string.ui_settings_database_validity,
                startDateStr,
                endDateStr
            )

            // android.util.Pair is destructured in the next lambda through the androidx
            // component1/component2 imports.
            Pair(title, summary)
        }, { (title, summary) ->
            preference.title = title
            preference.summary = summary
        }, {
            // On failure only the summary is replaced; the title keeps its previous value.
            preference.setSummary(R.string.ui_error_default)
            Timber.e(it, "bindDatabaseVersion")
            CrashlyticsUtils.logException(it)
        }, {
            preference.hideProgress()
        })
    }

    private fun bindDatabaseVersion(throwable: Throwable) {
        Timber.w("bindDatabaseVersion ${throwable.message}")
        bindDatabaseVersion()
    }

    private fun bindDatabaseUpdate(databaseVersion: DatabaseVersion) {
        Timber.d("bindDatabaseUpdate $databaseVersion")
        // Reads the installed version string so it can be compared with the remote one.
        execute(lifecycleObserver, {
            metaDatabaseGateway.getDatabaseVersion()
        }, {
            bindDatabaseUpdate(databaseVersion, it)
        }, {
            // Errors are only logged; the preference keeps its current binding.
            Timber.e(it, "bindDatabaseUpdate")
            CrashlyticsUtils.logException(it)
        })
    }

    private fun bindDatabaseUpdate(databaseVersion: DatabaseVersion, currentVersion: String) {
        Timber.d("bindDatabaseUpdate $databaseVersion $currentVersion")

        preference.hideProgress()
        // A newer remote version turns the preference into a download action whose summary is the
        // download size.
        if (databaseVersion.isNewerThan(currentVersion)) {
            preference.setTitle(R.string.ui_settings_schedules_database_download)
            preference.setIcon(R.drawable.ic_settings_schedules_download)
            preference.summary = Formatter.formatFileSize(preference.context, databaseVersion.size)
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Starts the worker; its progress then reaches the preference through
                // progressListener.
                DatabaseWorker.updateDatabase(preference.context)
                return@OnPreferenceClickListener true
            }
        } else {
            // Title and summary are not changed here, so the values from bindDatabaseVersion stay;
            // a click forces an uncached check.
            preference.setIcon(R.drawable.ic_settings_schedules)
            preference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                checkForDatabaseUpdate(silent = false)
                return@OnPreferenceClickListener true
            }
        }
    }
}
