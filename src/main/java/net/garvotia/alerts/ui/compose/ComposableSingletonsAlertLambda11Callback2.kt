package net.garvotia.alerts.ui.compose

/**
 * Takes no arguments and does nothing when invoked.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda11Callback2 {
    /**
     * Passed to Alert as its second callback.
     */
    @JvmField
    val lambda2 = { }
}
