package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders Alert with forecastAlert, full width, with 16dp padding on every side.
 */
@Suppress("FunctionName", "LocalVariableName")
internal object ComposableSingletonsAlertLambda11 {
    /**
     * All six callbacks do nothing, so any interaction with this Alert changes nothing.
     */
    @JvmField
    val lambda11: @Composable () -> Unit = {
        Alert(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            forecastAlert,
            ComposableSingletonsAlertLambda11Callback1.lambda1,
            ComposableSingletonsAlertLambda11Callback2.lambda2,
            ComposableSingletonsAlertLambda11Callback3.lambda3,
            ComposableSingletonsAlertLambda11Callback4.lambda4,
            ComposableSingletonsAlertLambda11Callback5.lambda5,
            ComposableSingletonsAlertLambda11Callback6.lambda6,
        )
    }
}
