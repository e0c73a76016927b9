/*
 * Displays an alert comment's text as a single Text, using the theme's onSurface colour and its
 * bodyMedium typography.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.garvotia.alerts.data.model.AlertCommentView

@Composable
fun AlertCommentBody(alertCommentView: AlertCommentView) {
    Text(
        text = alertCommentView.comment,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}
