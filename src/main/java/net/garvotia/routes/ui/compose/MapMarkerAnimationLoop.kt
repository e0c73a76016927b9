package net.garvotia.routes.ui.compose

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runMapMarkerAnimation(
    progress: MutableFloatState,
    alpha: MutableFloatState,
) {
    // Moves the marker along, fades it out, resets it to the start and fades it back in.
    while (isActive) {
        // One cycle is 5000 ms of travel plus two 150 ms fades, so 5300 ms per loop.
        animate(0f, 1f, animationSpec = tween(5000)) { value, _ ->
            progress.floatValue = value
        }
        // Fading out before the reset hides the marker's jump from the end back to the start.
        animate(1f, 0f, animationSpec = tween(150)) { value, _ ->
            alpha.floatValue = value
        }
        // Reset while alpha is 0, so the jump is never drawn.
        progress.floatValue = 0f
        animate(0f, 1f, animationSpec = tween(150)) { value, _ ->
            alpha.floatValue = value
        }
    }
}
