/*
 * Refreshes alerts in the background through WorkManager. doWork logs the run, builds a fresh
 * AlertsRepository and fetches all alerts; any exception turns into a retry request. The companion
 * offers two schedules, both requiring a connected network and registered under fixed unique
 * names: a one-time run, and a daily run that also waits for battery not low and, on API 23+,
 * device idle.
 */
package net.garvotia.alerts.system

import android.content.Context
import android.os.Build

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.core.domain.FirebaseEvents

import timber.log.Timber

class AlertUpdaterWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            Timber.i("Updating alerts")
            FirebaseEvents.logAlertUpdateRun()

            val alertsRepository = AlertsRepository()
            alertsRepository.fetchAll()

            Result.success()
        } catch (ex: Throwable) {
            // Any throwable, including a failure inside fetchAll, asks WorkManager to rerun later
            // with its backoff; the error itself is not logged.
            Result.retry()
        }
    }

    companion object {

        fun enqueue(appContext: Context) {
            Timber.d("enqueuePeriodic")
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val work = OneTimeWorkRequest.Builder(AlertUpdaterWorker::class.java)
                .setConstraints(constraints)
                .build()

            // With KEEP, a request is dropped while work named "AlertUpdaterWorker" is still
            // pending or running, so repeated calls don't stack fetches.
            WorkManager
                .getInstance(appContext)
                .enqueueUniqueWork("AlertUpdaterWorker", ExistingWorkPolicy.KEEP, work)
        }

        fun enqueuePeriodic(appContext: Context) {
            Timber.d("enqueuePeriodic")
            val constraintsBuilder: Constraints.Builder = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)

            // The device-idle constraint only exists from API 23; older devices run with the
            // network and battery conditions alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraintsBuilder.setRequiresDeviceIdle(true)
            }
            val constraints = constraintsBuilder.build()

            val work = PeriodicWorkRequest.Builder(AlertUpdaterWorker::class.java, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already-enqueued periodic schedule untouched, so changed constraints
            // or intervals here don't reach devices that already have one.
            WorkManager
                .getInstance(appContext)
                .enqueueUniquePeriodicWork("AlertUpdaterPeriodicWorker", ExistingPeriodicWorkPolicy.KEEP, work)
        }

    }
}
