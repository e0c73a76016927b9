package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the third action slot of LargeAlert; nothing runs when tapped.
 */
internal object AlertPreview13Action3 : () -> Unit {
        override fun invoke() { }
}
