/*
 * Runs one queued comment on an alert: reads the comment text from input data, then records it
 * through the cloud gateway and the database gateway. enqueue packs the text under KEY_COMMENT and
 * passes it with the alert to the base class's enqueue.
 */
package net.garvotia.alerts.system

import android.content.Context

import androidx.work.WorkerParameters
import androidx.work.workDataOf

import net.garvotia.alerts.data.model.Alert

class CommentAlertWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractAlertWorker(appContext, workerParams) {

    override suspend fun doWork(alert: Alert): Result {
        return try {
            // A missing comment makes requireNotNull throw, which the catch below turns into a
            // permanent failure.
            val comment = requireNotNull(inputData.getString(KEY_COMMENT))

            // The cloud call runs first; if it throws, the database step is skipped.
            alertsCloudGateway.comment(alert, comment)
            alertsDatabaseGateway.comment(alert)

            Result.success()
        } catch (_: Throwable) {
            Result.failure()
        }
    }

    companion object {
        internal const val KEY_COMMENT = "CommentAlertWorker.COMMENT"

        fun enqueue(appContext: Context, alert: Alert, comment: String) {
            val data = workDataOf(KEY_COMMENT to comment)

            enqueue(appContext, alert, CommentAlertWorker::class.java, data)
        }
    }
}
