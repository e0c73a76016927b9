/*
 * Singleton no-op passed as LargeInstantAlertPreview's like callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the first action slot of LargeAlert; nothing runs when tapped.
 */
internal object LargeInstantAlertPreviewOnLikeClick : () -> Unit {
        override fun invoke() { }
}
