/*
 * Singleton no-argument callback that does nothing when invoked, returning Unit.
 */
package net.garvotia.alerts.ui.compose

internal object AlertPreview4Action1 : () -> Unit {
        override fun invoke() { }
}
