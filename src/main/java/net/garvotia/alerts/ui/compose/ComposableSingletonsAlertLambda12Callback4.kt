package net.garvotia.alerts.ui.compose

/**
 * Takes no arguments and does nothing when invoked.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda12Callback4 {
    /**
     * Passed to LargeAlert as its fourth callback.
     */
    @JvmField
    val lambda4 = { }
}
