/*
 * Singleton no-op used as InstantAlertPreview's comment callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the second action slot of Alert; nothing runs when tapped.
 */
internal object InstantAlertPreviewOnCommentClick : () -> Unit {
        override fun invoke() { }
}
