/*
 * Singleton no-op passed as LargeInstantAlertPreview's report-spam callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the fifth action slot of LargeAlert; pressing it has no effect in the
 * preview.
 */
internal object LargeInstantAlertPreviewOnReportAsSpamClick : () -> Unit {
        override fun invoke() { }
}
