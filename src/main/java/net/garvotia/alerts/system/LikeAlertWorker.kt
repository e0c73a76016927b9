/*
 * Sends the alert's like state to the cloud gateway as WorkManager work. The companion enqueue
 * schedules it for an Alert, and doWork calls like when likedByMe is true and unlike otherwise.
 */
package net.garvotia.alerts.system

import android.content.Context
import androidx.work.WorkerParameters
import net.garvotia.alerts.data.model.Alert

class LikeAlertWorker(
    appContext: Context,
    params: WorkerParameters
) : AbstractAlertWorker(appContext, params) {

    companion object {
        /**
         * Passes this worker's class, so the shared enqueue schedules a LikeAlertWorker for the
         * given alert.
         */
        fun enqueue(appContext: Context, alert: Alert) = enqueue(
            appContext = appContext,
            alert = alert,
            worker = LikeAlertWorker::class.java
        )
    }

    override suspend fun doWork(alert: Alert): Result {
        return try {
            when {
                alert.likedByMe -> alertsCloudGateway.like(alert)
                else -> alertsCloudGateway.unlike(alert)
            }
            Result.success()
        } catch (e: Throwable) {
            // Any thrown error becomes Result.failure, which WorkManager does not retry, and
            // nothing is logged here.
            Result.failure()
        }
    }
}
