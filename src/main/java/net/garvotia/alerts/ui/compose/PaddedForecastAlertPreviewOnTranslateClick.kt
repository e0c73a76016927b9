/*
 * Supplies one shared no-op handler that is reused on every access.
 */
package net.garvotia.alerts.ui.compose

@Suppress("FunctionName", "LocalVariableName")
internal object PaddedForecastAlertPreviewOnTranslateClick {
    @JvmField
    val callback = { }
}
