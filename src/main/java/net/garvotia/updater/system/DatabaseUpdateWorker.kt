/*
 * Runs a database version check as unique WorkManager work that needs a network. doWork either
 * asks the server through DatabaseCloudGateway and records that check with UpdaterHelper, or takes
 * the version UpdaterHelper last stored. It then compares that version with the installed one from
 * MetaDatabaseGateway. A newer version goes to onUpdateAvailable, which either enqueues
 * DatabaseWorker's update or posts a notification that opens the settings. schedule is the entry
 * point; with force it calls UpdaterHelper.reset before enqueuing.
 */
package net.garvotia.updater.system

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import net.garvotia.R
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.Connectivity
import net.garvotia.core.domain.NaoNotificationBuilder
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.settings.ui.SettingsActivity
import net.garvotia.updater.data.cloud.DatabaseCloudGateway
import net.garvotia.updater.data.model.DatabaseVersion
import net.garvotia.updater.domain.UpdaterHelper
import timber.log.Timber

/**
 * Looks for a newer transit database, at most once a day unless forced: on Wi-Fi it is downloaded
 * at once, otherwise the user is told it is available.
 */
class DatabaseUpdateWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val updaterHelper = UpdaterHelper(applicationContext)
        return try {
            val databaseVersion = if (updaterHelper.needCheck()) {
                DatabaseCloudGateway().getLastDatabaseVersion(applicationContext)
                    .also { updaterHelper.updateLastCheck(it) }
            } else {
                updaterHelper.getLastDatabaseVersionAvailable()
            }
            // Only a newer version acts. An equal or older one ends the work as a success with no
            // notification.
            if (databaseVersion.isNewerThan(MetaDatabaseGateway().getDatabaseVersion())) {
                onUpdateAvailable(databaseVersion)
            }
            Result.success()
        } catch (e: Exception) {
            Timber.w(e, "doWork")
            Result.failure()
        }
    }

    private fun onUpdateAvailable(databaseVersion: DatabaseVersion) {
        Timber.i("onUpdateAvailable $databaseVersion")
        // Only Wi-Fi starts the download without asking. On any other connection the user gets the
        // notification and decides from the settings screen.
        if (Connectivity.isConnectedWifi(applicationContext)) {
            DatabaseWorker.updateDatabase(applicationContext)
        } else {
            showUpdateAvailableNotification(databaseVersion)
        }
    }

    private fun showUpdateAvailableNotification(databaseVersion: DatabaseVersion) {
        val intent = Intent(applicationContext, SettingsActivity::class.java)
        val pendingIntent = PendingIntentCompat.getActivity(applicationContext, 0, intent, 0)
        // The text shows the version and its size, turned into a readable unit by Formatter (for
        // example 12582912 bytes as about 12 MB).
        val text = applicationContext.getString(
            R.string.ui_database_versionSize,
            databaseVersion.version,
            Formatter.formatFileSize(applicationContext, databaseVersion.size)
        )
        val notification = NaoNotificationBuilder(applicationContext, "4_misc", true)
            .setContentTitle(applicationContext.getString(R.string.ui_database_updateAvailable))
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .build()
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // With the fixed id 2, a notification from a later run replaces an earlier one instead of
        // adding a second.
        notificationManager.notify(2, notification)
    }

    companion object {
        private const val WORK_NAME = "DatabaseUpdateWorker"

        /**
         * @param force check the server even if it was checked less than a day ago.
         */
        fun schedule(context: Context, force: Boolean) {
            Timber.i("schedule $force")
            if (force) {
                UpdaterHelper(context).reset()
            }
            // The CONNECTED constraint holds the run until some network is up. Wi-Fi itself is
            // only tested later, in onUpdateAvailable.
            val request = OneTimeWorkRequestBuilder<DatabaseUpdateWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE cancels a pending or running check of the same name, so repeated schedule
            // calls leave at most one check queued.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
