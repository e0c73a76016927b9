package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the first action slot of Alert; nothing runs when tapped.
 */
internal object AlertPreview3Action1 : () -> Unit {
        override fun invoke() { }
}
