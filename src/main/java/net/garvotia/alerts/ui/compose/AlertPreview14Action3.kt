package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the third action slot of Alert; nothing runs when tapped.
 */
internal object AlertPreview14Action3 : () -> Unit {
        override fun invoke() { }
}
