/*
 * Immutable state of the alert detail screen: the alert plus comment list, draft and sending
 * status; every other field defaults to null, false or an empty draft.
 */
package net.garvotia.alerts.ui.dashboard

import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView

data class AlertDetailViewState(
    val alert: Alert,
    val alertCommentViews: List<AlertCommentView>? = null,
    val alertCommentsLoadingError: Throwable? = null,
    val userAvatar: Int? = null,
    val scrollToComments: Boolean = false,
    val comment: String = "",
    val isCommentSending: Boolean = false,
    val commentSendError: Throwable? = null,
    val areNotificationsActivated: Boolean = false
)
