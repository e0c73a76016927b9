/*
 * Reports one alert comment as inappropriate through the cloud gateway as WorkManager work. The
 * companion enqueue schedules it from an AlertCommentView, and doWork receives the alert id and
 * the comment id as separate strings.
 */
package net.garvotia.alerts.system

import android.content.Context
import androidx.work.WorkerParameters
import net.garvotia.alerts.data.model.AlertCommentView
import timber.log.Timber

class ReportAsInappropriateAlertCommentWorker(
    appContext: Context,
    params: WorkerParameters
) : AbstractAlertCommentWorker(appContext, params) {

    companion object {
        fun enqueue(appContext: Context, alertCommentView: AlertCommentView) = enqueue(
            appContext = appContext,
            alertCommentView = alertCommentView,
            worker = ReportAsInappropriateAlertCommentWorker::class.java
        )
    }

    override suspend fun doWork(alertId: String, commentId: String): Result {
        return try {
            alertsCloudGateway.reportCommentAsInappropriate(alertId, commentId)
            Result.success()
        } catch (e: Throwable) {
            // The error is logged before the work ends as failed, and WorkManager does not retry a
            // failure result.
            Timber.e(e)
            Result.failure()
        }
    }
}
