package net.garvotia.alerts.ui.compose

/**
 * Takes no arguments and does nothing when invoked.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda11Callback5 {
    /**
     * Passed to Alert as its fifth callback.
     */
    @JvmField
    val lambda5 = { }
}
