/*
 * Singleton no-op used as InstantAlertPreview's share callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the fourth action slot of Alert; nothing runs when tapped.
 */
internal object InstantAlertPreviewOnShareClick : () -> Unit {
        override fun invoke() { }
}
