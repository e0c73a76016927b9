/*
 * Process-wide bus for alert comments: sendComment emits into a shared flow without suspending,
 * and each collect call suspends, passing every later comment to its callback.
 */
package net.garvotia.core.system

import kotlinx.coroutines.flow.MutableSharedFlow

import net.garvotia.alerts.data.model.AlertCommentView

import timber.log.Timber

object AlertCommentsBus {

    private val eventBus: MutableSharedFlow<AlertCommentView> =
        MutableSharedFlow(extraBufferCapacity = 1)

    suspend fun collect(fn: (AlertCommentView) -> Unit) {
        eventBus.collect {
            Timber.d("collect $it")
            fn(it)
        }
    }

    fun sendComment(alertCommentView: AlertCommentView) {
        Timber.d("sendComment $alertCommentView")
        // False when a slow collector still holds the single buffer slot; with no collectors the
        // comment is accepted but lost.
        val success = eventBus.tryEmit(alertCommentView)
        Timber.d(">  $success")
    }
}
