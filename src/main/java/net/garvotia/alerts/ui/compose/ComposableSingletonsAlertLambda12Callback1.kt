package net.garvotia.alerts.ui.compose

/**
 * Takes no arguments and does nothing when invoked.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda12Callback1 {
    /**
     * Passed to LargeAlert as its first callback.
     */
    @JvmField
    val lambda1 = { }
}
