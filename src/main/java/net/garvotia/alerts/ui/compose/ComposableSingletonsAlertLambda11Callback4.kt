package net.garvotia.alerts.ui.compose

/**
 * Takes no arguments and does nothing when invoked.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda11Callback4 {
    /**
     * Passed to Alert as its fourth callback.
     */
    @JvmField
    val lambda4 = { }
}
