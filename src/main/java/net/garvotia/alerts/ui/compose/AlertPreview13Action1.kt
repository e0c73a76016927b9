package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the first action slot of LargeAlert; nothing runs when tapped.
 */
internal object AlertPreview13Action1 : () -> Unit {
        override fun invoke() { }
}
