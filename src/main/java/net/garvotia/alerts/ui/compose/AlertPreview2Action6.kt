package net.garvotia.alerts.ui.compose

/**
 * No-op callback for the sixth action slot of Alert in this preview; clicks do nothing.
 */
internal object AlertPreview2Action6 : () -> Unit {
        override fun invoke() { }
}
