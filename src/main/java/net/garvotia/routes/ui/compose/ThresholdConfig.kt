package net.garvotia.routes.ui.compose

import androidx.compose.ui.unit.Density

/**
 * Strategy returning the threshold for committing a swipe gesture.
 */
interface ThresholdConfig {
    /**
     * Returns the threshold for a swipe running from start to end; density lets an implementation
     * work in dp.
     */
    fun computeThreshold(density: Density, start: Float, end: Float): Float
}
