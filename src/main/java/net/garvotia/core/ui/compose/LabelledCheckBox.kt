package net.garvotia.core.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

private val labelledCheckBoxLambda1 = @Composable {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // One unchecked and one checked box, so both states render side by side.
        LabelledCheckBox(
            checked = false,
            onCheckedChange = { },
            title = "Bus",
        )
        LabelledCheckBox(
            checked = true,
            onCheckedChange = { },
            title = "Tram",
        )
    }
}
