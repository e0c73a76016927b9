/*
 * Shared no-op callback object; calling it changes no state anywhere.
 */
package net.garvotia.alerts.ui.compose

internal object AlertPreview4Action3 : () -> Unit {
        override fun invoke() { }
}
