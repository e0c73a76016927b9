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
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert

/**
 * Base for network-bound workers that act on one stored alert. Only the id travels in the input
 * data, and the alert is reloaded from the database when the work runs.
 */
abstract class AbstractAlertWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    protected val alertsCloudGateway: AlertsCloudGateway = AlertsCloudGateway()
    protected val alertsDatabaseGateway: AlertsDatabaseGateway = AlertsDatabaseGateway()

    override suspend fun doWork(): Result {
        val alertId = requireNotNull(inputData.getString(ALERT_ID))
        // Throws if the alert is no longer in the database when the work runs.
        val alert = alertsDatabaseGateway.getById(alertId)!!
        return doWork(alert)
    }

    abstract suspend fun doWork(alert: Alert): Result

    companion object {
        private const val ALERT_ID = "AbstractAlertWorker.ALERT_ID"

        /**
         * Enqueue a new worker.
         */
        fun <T : CoroutineWorker> enqueue(
            appContext: Context,
            alert: Alert,
            worker: Class<T>, data: Data? = null
        ) {
            /* Constraints */
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            /* Input Data */
            val inputData = Data.Builder().apply {
                // The alert must already have an id. Caller data is put after it and can overwrite
                // this key.
                putString(ALERT_ID, alert.id!!)
                data?.let { putAll(it) }
            }

            /* Worker Request */
            val workRequest = OneTimeWorkRequest.Builder(worker)
                .setConstraints(constraints)
                .setInputData(inputData.build())
                .build()

            // The unique work name is the worker class name plus the alert id, so a newer request
            // for the same worker class replaces a pending one only for the same alert.
            WorkManager.getInstance(appContext)
                .enqueueUniqueWork("${worker.simpleName}.${alert.id}", ExistingWorkPolicy.REPLACE, workRequest)
        }
    }
}
