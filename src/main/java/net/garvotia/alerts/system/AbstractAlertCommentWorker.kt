package net.garvotia.alerts.system

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import net.garvotia.alerts.data.cloud.AlertsCloudGateway
import net.garvotia.alerts.data.model.AlertCommentView

/**
 * Base for network-bound workers that act on one alert comment. Subclasses receive the two ids
 * already unpacked from the input data.
 */
abstract class AbstractAlertCommentWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    protected val alertsCloudGateway: AlertsCloudGateway = AlertsCloudGateway()

    override suspend fun doWork(): Result {
        // enqueue always writes both ids, so a missing one fails the worker with
        // IllegalArgumentException instead of running with null.
        val alertId = requireNotNull(inputData.getString(ALERT_ID))
        val alertCommentId = requireNotNull(inputData.getString(ALERT_COMMENT_ID))
        return doWork(alertId, alertCommentId)
    }

    abstract suspend fun doWork(alertId: String, alertCommentId: String): Result

    companion object {
        private const val ALERT_ID = "AbstractAlertCommentWorker.ALERT_ID"
        private const val ALERT_COMMENT_ID = "AbstractAlertCommentWorker.ALERT_COMMENT_ID"

        /**
         * Enqueue a new worker.
         */
        fun <T : CoroutineWorker> enqueue(
            appContext: Context,
            alertCommentView: AlertCommentView,
            worker: Class<T>, data: Data? = null
        ) {
            /* Constraints */
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            /* Input Data */
            val inputData = Data.Builder()
                .putString(ALERT_ID, alertCommentView.alertId)
                .putString(ALERT_COMMENT_ID, alertCommentView.alertCommentId)
                .apply {
                    // Caller data is merged after the ids, so a caller key equal to ALERT_ID or
                    // ALERT_COMMENT_ID would override them.
                    data?.let { putAll(it) }
                }

            /* Worker Request */
            val workRequest = OneTimeWorkRequest.Builder(worker)
                .setConstraints(constraints)
                .setInputData(inputData.build())
                .build()

            // The unique work name is the worker class name plus the alert and comment ids. A new
            // request for the same class and comment replaces any pending one for that comment.
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork(
                    "${worker.simpleName}.${alertCommentView.alertId}.${alertCommentView.alertCommentId}",
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
        }
    }
}
