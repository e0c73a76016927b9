/*
 * Shared no-op () -> Unit for InstantAlertCopyPreview's share slot.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the fourth action slot of Alert; nothing runs when tapped.
 */
internal object InstantAlertCopyPreviewOnShareClick : () -> Unit {
        override fun invoke() { }
}
