/*
 * Singleton no-op used as InstantAlertPreview's translate callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the third action slot of Alert; nothing runs when tapped.
 */
internal object InstantAlertPreviewOnTranslateClick : () -> Unit {
        override fun invoke() { }
}
