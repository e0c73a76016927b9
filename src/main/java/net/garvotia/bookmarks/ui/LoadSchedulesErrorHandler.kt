/*
 * Logs a loadSchedules failure as a warning, using only the error's string.
 */
package net.garvotia.bookmarks.ui

import timber.log.Timber

internal object LoadSchedulesErrorHandler {
    operator fun invoke(error: Throwable) {
        Timber.w("loadSchedules $error")
    }
}
