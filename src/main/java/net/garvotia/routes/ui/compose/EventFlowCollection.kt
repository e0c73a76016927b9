/*
 * Suspends while passing each emitted flow value to the handler.
 */
package net.garvotia.routes.ui.compose

import kotlinx.coroutines.flow.Flow

private suspend fun <T> collectEvents(
    flow: Flow<T>,
    onEvent: suspend (T) -> Unit,
) {
    flow.collect(onEvent)
}
