/*
 * Shared no-op () -> Unit for InstantAlertCopyPreview's report-inappropriate slot.
 */
package net.garvotia.alerts.ui.compose

/**
 * No-op callback for the sixth action slot of Alert in this preview; clicks do nothing.
 */
internal object InstantAlertCopyPreviewOnReportAsInappropriateClick : () -> Unit {
        override fun invoke() { }
}
