package net.garvotia.alerts.ui.compose

/**
 * Empty callback for the fifth action slot of LargeAlert; pressing it has no effect in the
 * preview.
 */
internal object AlertPreview13Action5 : () -> Unit {
        override fun invoke() { }
}
