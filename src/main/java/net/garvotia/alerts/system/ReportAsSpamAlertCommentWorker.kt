/*
 * Reports one alert comment as spam through the cloud gateway as WorkManager work. Enqueue takes
 * an AlertCommentView, and doWork gets the alert id and comment id as separate strings for the
 * gateway call.
 */
package net.garvotia.alerts.system

import android.content.Context
import androidx.work.WorkerParameters
import net.garvotia.alerts.data.model.AlertCommentView
import timber.log.Timber

class ReportAsSpamAlertCommentWorker(
    appContext: Context,
    params: WorkerParameters
) : AbstractAlertCommentWorker(appContext, params) {

    companion object {
        fun enqueue(appContext: Context, alertCommentView: AlertCommentView) = enqueue(
            appContext = appContext,
            alertCommentView = alertCommentView,
            worker = ReportAsSpamAlertCommentWorker::class.java
        )
    }

    override suspend fun doWork(alertId: String, commentId: String): Result {
        return try {
            alertsCloudGateway.reportCommentAsSpam(alertId, commentId)
            Result.success()
        } catch (e: Throwable) {
            // Errors are logged, then Result.failure ends the work, and WorkManager does not run
            // it again.
            Timber.e(e)
            Result.failure()
        }
    }
}
