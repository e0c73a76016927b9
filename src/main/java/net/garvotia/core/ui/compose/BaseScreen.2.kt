package net.garvotia.core.ui.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Empty composable; it renders nothing and only fills a composable slot.
 */
val baseScreenLambda1 = @Composable {
}

val baseScreenLambda2 = @Composable {
}

private val baseScreenLambda3 = @Composable {
    BaseDragHandle()
}

/**
 * The content description is a fixed string, so accessibility services announce it as written.
 */
private val baseScreenLambda4 = @Composable {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "backIcon"
    )
}
