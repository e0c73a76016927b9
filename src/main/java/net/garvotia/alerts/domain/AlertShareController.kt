/*
 * Builds a plain-text summary of an alert or an alert comment, hands it to the system share
 * chooser, then logs the share. Both overloads follow the same order: format the text, start an
 * ACTION_SEND chooser, then record the event. The event is logged as soon as the chooser is
 * started, whether or not the user then picks a target.
 */
package net.garvotia.alerts.domain

import android.content.Context
import android.content.Intent
import java.text.DateFormat
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.FormatUtils

class AlertShareController() {

    fun share(context: Context, alert: Alert) {
        val alertFormatter = AlertFormatter(context)
        // Medium date with short time, formatted for the device locale, so the shared text follows
        // the user's regional format.
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
        )
        val message = StringBuilder()
            .append(alertFormatter.formatTitle(alert)).append("\n")
            .append(alert.dateStart?.let { formatter.format(it) + "\n" } ?: "")
            .append(FormatUtils.getTrafficTagAndMessage(context, alert))
            .toString()
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        // Wrapping the intent in createChooser makes the system show the picker every time instead
        // of reusing a default share target.
        context.startActivity(
            Intent.createChooser(
                sendIntent,
                context.getString(R.string.ui_share)
            )
        )
        FirebaseEvents.logAlertShare(alert)
    }

    fun share(context: Context, alertCommentView: AlertCommentView) {
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
        )
        // The shared text is the creation time on its own line, followed by the comment text.
        val message = StringBuilder(formatter.format(alertCommentView.createdAt))
            .append("\n")
            .append(alertCommentView.comment)
            .toString()
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        context.startActivity(
            Intent.createChooser(
                sendIntent,
                context.getString(R.string.ui_share)
            )
        )
        FirebaseEvents.logAlertCommentShare(alertCommentView)
    }

}
