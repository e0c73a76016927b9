package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the fourth action slot of LargeAlert; the preview renders without handling
 * input.
 */
internal object AlertPreview13Action4 : () -> Unit {
        override fun invoke() { }
}
