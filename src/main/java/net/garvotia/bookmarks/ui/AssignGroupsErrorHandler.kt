/*
 * Logs an askForGroup failure with its message, then reports it through CrashlyticsUtils.
 */
package net.garvotia.bookmarks.ui

import net.garvotia.core.domain.CrashlyticsUtils
import timber.log.Timber

internal object AssignGroupsErrorHandler {
    operator fun invoke(e: Throwable) {
        Timber.e(e, "askForGroup ${e.message}")
        CrashlyticsUtils.logException(e)
    }
}
