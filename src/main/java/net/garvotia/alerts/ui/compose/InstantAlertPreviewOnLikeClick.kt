/*
 * Singleton no-op used as InstantAlertPreview's like callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the first action slot of Alert; nothing runs when tapped.
 */
internal object InstantAlertPreviewOnLikeClick : () -> Unit {
        override fun invoke() { }
}
