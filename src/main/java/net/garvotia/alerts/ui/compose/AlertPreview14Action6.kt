package net.garvotia.alerts.ui.compose

/**
 * No-op callback for the sixth action slot of Alert; clicks do nothing in this preview.
 */
internal object AlertPreview14Action6 : () -> Unit {
        override fun invoke() { }
}
