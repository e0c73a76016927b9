/*
 * Holds one shared lambda that does nothing when it is invoked.
 */
package net.garvotia.alerts.ui.compose

@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda13Callback2 {
    @JvmField
    val lambda2 = { }
}
