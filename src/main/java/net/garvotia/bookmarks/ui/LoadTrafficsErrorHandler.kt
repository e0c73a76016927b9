/*
 * Logs a loadTraffics failure as a warning with its throwable and message.
 */
package net.garvotia.bookmarks.ui

import timber.log.Timber

internal object LoadTrafficsErrorHandler {

    operator fun invoke(e: Throwable) {
        Timber.w(e, "loadTraffics ${e.message}")
    }
}
