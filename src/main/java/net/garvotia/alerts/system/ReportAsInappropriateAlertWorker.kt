/*
 * Reports a whole alert as inappropriate to the cloud gateway as background work, scheduled
 * through the companion enqueue with this worker's class.
 */
package net.garvotia.alerts.system

import android.content.Context
import androidx.work.WorkerParameters
import net.garvotia.alerts.data.model.Alert
import timber.log.Timber

class ReportAsInappropriateAlertWorker(
    appContext: Context,
    params: WorkerParameters
) : AbstractAlertWorker(appContext, params) {

    companion object {
        fun enqueue(appContext: Context, alert: Alert) = enqueue(
            appContext = appContext,
            alert = alert,
            worker = ReportAsInappropriateAlertWorker::class.java
        )
    }

    override suspend fun doWork(alert: Alert): Result {
        return try {
            // Success is returned only if this call finishes without throwing; any Throwable is
            // logged and ends the work as failed, with no retry.
            alertsCloudGateway.reportAsInappropriate(alert)
            Result.success()
        } catch (e: Throwable) {
            Timber.e(e)
            Result.failure()
        }
    }
}
