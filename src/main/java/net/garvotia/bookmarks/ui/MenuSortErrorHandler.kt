/*
 * Logs a menuSort failure as an error with its throwable and message.
 */
package net.garvotia.bookmarks.ui

import timber.log.Timber

internal object MenuSortErrorHandler {
    operator fun invoke(e: Throwable) {
        Timber.e(e, "menuSort ${e.message}")
    }
}
