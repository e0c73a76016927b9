/*
 * Singleton no-op used as InstantAlertPreview's report-inappropriate callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * No-op callback for the sixth action slot of Alert; clicks do nothing in this preview.
 */
internal object InstantAlertPreviewOnReportAsInappropriateClick : () -> Unit {
        override fun invoke() { }
}
