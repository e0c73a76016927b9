package net.garvotia.alerts.ui.compose

/**
 * Takes no arguments and does nothing when invoked.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda11Callback6 {
    /**
     * Passed to Alert as its sixth callback.
     */
    @JvmField
    val lambda6 = { }
}
