package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders LargeAlert with forecastAlert, full width, with 16dp padding on every side.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda12 {
    /**
     * All six callbacks do nothing, so any interaction with this LargeAlert changes nothing.
     */
    @JvmField
    val lambda12: @Composable () -> Unit = {
        LargeAlert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            forecastAlert,
            ComposableSingletonsAlertLambda12Callback1.lambda1,
            ComposableSingletonsAlertLambda12Callback2.lambda2,
            ComposableSingletonsAlertLambda12Callback3.lambda3,
            ComposableSingletonsAlertLambda12Callback4.lambda4,
            ComposableSingletonsAlertLambda12Callback5.lambda5,
            ComposableSingletonsAlertLambda12Callback6.lambda6,
        )
    }
}
