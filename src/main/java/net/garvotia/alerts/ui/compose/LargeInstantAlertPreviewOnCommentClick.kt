/*
 * Singleton no-op passed as LargeInstantAlertPreview's comment callback.
 */
package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the second action slot of LargeAlert; nothing runs when tapped.
 */
internal object LargeInstantAlertPreviewOnCommentClick : () -> Unit {
        override fun invoke() { }
}
