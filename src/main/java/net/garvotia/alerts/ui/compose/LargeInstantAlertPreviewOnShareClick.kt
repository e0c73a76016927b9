/*
 * Singleton empty callback, passable wherever a `() -> Unit` is required.
 */
package net.garvotia.alerts.ui.compose

internal object LargeInstantAlertPreviewOnShareClick : () -> Unit {
        override fun invoke() { }
}
