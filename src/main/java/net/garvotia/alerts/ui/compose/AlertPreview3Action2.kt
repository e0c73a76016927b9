package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the second action slot of Alert; nothing runs when tapped.
 */
internal object AlertPreview3Action2 : () -> Unit {
        override fun invoke() { }
}
