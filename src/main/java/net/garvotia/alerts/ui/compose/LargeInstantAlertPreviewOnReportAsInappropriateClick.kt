/*
 * Singleton no-op passed as LargeInstantAlertPreview's report-inappropriate callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * No-op callback so the preview can fill the sixth action slot of LargeAlert; clicks do nothing.
 */
internal object LargeInstantAlertPreviewOnReportAsInappropriateClick : () -> Unit {
        override fun invoke() { }
}
