package net.garvotia.alerts.ui.compose

/**
 * No-op callback for the sixth action slot of Alert when showing serviceAlert.
 */
internal object AlertPreview3Action6 : () -> Unit {
        override fun invoke() { }
}
