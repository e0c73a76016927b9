/*
 * Singleton no-op passed as LargeInstantAlertPreview's translate callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the third action slot of LargeAlert; nothing runs when tapped.
 */
internal object LargeInstantAlertPreviewOnTranslateClick : () -> Unit {
        override fun invoke() { }
}
