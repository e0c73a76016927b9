/*
 * Switches the user's like on an alert comment through alertsCloudGateway, which comes from
 * AbstractAlertCommentWorker along with the alert and comment ids. The like state at enqueue time
 * travels as input data, and the worker sends the opposite action.
 */
package net.garvotia.alerts.system

import android.content.Context

import androidx.work.WorkerParameters
import androidx.work.workDataOf

import net.garvotia.alerts.data.model.AlertCommentView

import timber.log.Timber

class LikeAlertCommentWorker(
    appContext: Context,
    params: WorkerParameters,
) : AbstractAlertCommentWorker(appContext, params) {

    override suspend fun doWork(alertId: String, commentId: String): Result {
        try {
            // True means the comment is already liked, so the like is removed; a missing key
            // counts as false. This key must match the one used in enqueue.
            val likedByMe = inputData.getBoolean("LikeCommentAlertWorker.LIKED_BY_ME", false)
            if (likedByMe) {
                alertsCloudGateway.unlikeComment(alertId, commentId)
            } else {
                alertsCloudGateway.likeComment(alertId, commentId)
            }
        } catch (e: Throwable) {
            // Any error is logged and reported as failure.
            Timber.e(e)
            return Result.failure()
        }

        return Result.success()
    }

    companion object {
        fun enqueue(appContext: Context, alertCommentView: AlertCommentView) {
            AbstractAlertCommentWorker.enqueue(
                appContext,
                alertCommentView,
                LikeAlertCommentWorker::class.java,
                workDataOf("LikeCommentAlertWorker.LIKED_BY_ME" to alertCommentView.likedByMe)
            )
        }
    }
}
