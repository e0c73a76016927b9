/*
 * Singleton no-op used as InstantAlertPreview's report-spam callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the fifth action slot of Alert; nothing runs when tapped.
 */
internal object InstantAlertPreviewOnReportAsSpamClick : () -> Unit {
        override fun invoke() { }
}
