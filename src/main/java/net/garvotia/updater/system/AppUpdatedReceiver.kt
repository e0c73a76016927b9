/*
 * Broadcast receiver that handles any intent delivered to it. It unsubscribes from deprecated push
 * topics and reschedules the daily alerts worker when that setting is on. It then compares the
 * installed database mode with the offline-schedules setting. The mode lookup and its handling are
 * passed to execute with GlobalScope. If the installed database is "lite" while the setting asks
 * for offline schedules, it starts a full database download through DatabaseWorker.
 */
package net.garvotia.updater.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.GlobalScope
import net.garvotia.R
import net.garvotia.alerts.system.DailyAlertsWorker
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.PushNotificationHelper
import net.garvotia.settings.data.PrefUtils
import timber.log.Timber

class AppUpdatedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("onReceive ${intent.action}")
        PushNotificationHelper.unsubscribeFromDeprecatedTopics()

        if (PrefUtils.isDailyTrafficEnabled(context)) {
            DailyAlertsWorker.schedule(context)
        }

        checkForDatabaseUpdate(context)
    }

    private fun checkForDatabaseUpdate(context: Context) {
        val metaDatabaseGateway = MetaDatabaseGateway()

        // The first lambda fetches the stored database mode, and the second receives that mode as
        // its argument.
        execute(
            GlobalScope,
            { metaDatabaseGateway.getDatabaseMode() },
            { currentlyDownloadMode ->
                val currentDatabaseIsLite = "lite" == currentlyDownloadMode
                val isSettingDatabaseFull = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.settings_schedules_offline), false)

                Timber.d("Current database lite : $currentDatabaseIsLite")
                Timber.d("Settings database full : $isSettingDatabaseFull")

                // A download starts only when both are true; a database that is already full, or a
                // disabled setting, leads to no action.
                if (currentDatabaseIsLite && isSettingDatabaseFull)
                    onDownloadNeeded(context)
            }
        )
    }

    /**
     * Public and marked VisibleForTesting so tests can trigger the download path directly.
     */
    @VisibleForTesting
    fun onDownloadNeeded(context: Context) {
        Timber.d("onDownloadNeeded")
        DatabaseWorker.downloadFullDatabase(context)
    }
}
