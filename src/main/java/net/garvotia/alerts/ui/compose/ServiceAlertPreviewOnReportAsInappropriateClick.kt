/*
 * Singleton no-op passed as ServiceAlertPreview's report-inappropriate callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * No-op callback for the sixth action slot of Alert when showing serviceAlert.
 */
internal object ServiceAlertPreviewOnReportAsInappropriateClick : () -> Unit {
        override fun invoke() { }
}
