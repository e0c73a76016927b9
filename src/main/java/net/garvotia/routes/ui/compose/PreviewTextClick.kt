/*
 * String callback that ignores its text argument and does nothing.
 */
package net.garvotia.routes.ui.compose

private object PreviewTextClick : (String) -> Unit {
    override fun invoke(text: String) {
    }
}
