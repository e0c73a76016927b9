/*
 * Parameterless action whose invocation returns immediately and changes no state.
 */
package net.garvotia.routes.ui.compose

private object PreviewNoOpAction1 : () -> Unit {
    override fun invoke() {
    }
}
