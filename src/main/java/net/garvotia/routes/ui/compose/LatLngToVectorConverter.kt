/*
 * Maps a LatLng to a two-float animation vector, latitude first and longitude second, narrowing
 * each double to a float.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.animation.core.AnimationVector2D

import com.google.android.gms.maps.model.LatLng

private val LatLngToVectorConverter: (LatLng) -> AnimationVector2D = {
    AnimationVector2D(it.latitude.toFloat(), it.longitude.toFloat())
}
