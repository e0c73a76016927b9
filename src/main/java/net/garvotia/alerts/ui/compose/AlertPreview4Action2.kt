/*
 * Stateless singleton `() -> Unit` whose invocation has no effect whatsoever.
 */
package net.garvotia.alerts.ui.compose

internal object AlertPreview4Action2 : () -> Unit {
        override fun invoke() { }
}
