/*
 * Converts an animated two-component vector into map coordinates, reading v1 as latitude and v2 as
 * longitude.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.animation.core.AnimationVector2D

import com.google.android.gms.maps.model.LatLng

private object LatLngFromVector : (AnimationVector2D) -> LatLng {
    override fun invoke(vector: AnimationVector2D): LatLng {
        return LatLng(vector.v1.toDouble(), vector.v2.toDouble())
    }
}
