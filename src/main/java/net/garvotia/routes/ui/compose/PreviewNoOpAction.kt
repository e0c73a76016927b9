/*
 * Parameterless action that returns at once with no side effects.
 */
package net.garvotia.routes.ui.compose

private object PreviewNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
