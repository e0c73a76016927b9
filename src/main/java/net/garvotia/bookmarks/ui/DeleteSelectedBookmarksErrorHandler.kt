/*
 * Logs a deleteSelectedBookmarks failure with its message, then reports the exception through
 * CrashlyticsUtils.
 */
package net.garvotia.bookmarks.ui

import net.garvotia.core.domain.CrashlyticsUtils
import timber.log.Timber

internal object DeleteSelectedBookmarksErrorHandler {
    operator fun invoke(e: Throwable) {
        Timber.e(e, "deleteSelectedBookmarks ${e.message}")
        CrashlyticsUtils.logException(e)
    }
}
