/*
 * Reports an alert as spam to the cloud gateway from background work, scheduled by the companion
 * enqueue for the given alert.
 */
package net.garvotia.alerts.system

import android.content.Context
import androidx.work.WorkerParameters
import net.garvotia.alerts.data.model.Alert
import timber.log.Timber

class ReportAsSpamAlertWorker(
    appContext: Context,
    params: WorkerParameters
) : AbstractAlertWorker(appContext, params) {

    companion object {
        fun enqueue(appContext: Context, alert: Alert) = enqueue(
            appContext = appContext,
            alert = alert,
            worker = ReportAsSpamAlertWorker::class.java
        )
    }

    override suspend fun doWork(alert: Alert): Result {
        return try {
            // Result.success is reached only if this call returns normally; anything thrown is
            // logged and mapped to failure, which WorkManager does not retry.
            alertsCloudGateway.reportAsSpam(alert)
            Result.success()
        } catch (e: Throwable) {
            Timber.e(e)
            Result.failure()
        }
    }
}
