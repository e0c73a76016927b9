/*
 * Parameterless action that does nothing when it is invoked.
 */
package net.garvotia.routes.ui.compose

private object PreviewNoOpAction2 : () -> Unit {
    override fun invoke() {
    }
}
