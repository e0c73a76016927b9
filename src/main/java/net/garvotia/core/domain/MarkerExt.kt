package net.garvotia.core.domain

import android.animation.ObjectAnimator
import android.animation.TypeEvaluator
import android.util.Property

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Animates a [com.google.android.gms.maps.model.Marker] to a new position on the map.
 *
 * @param finalPosition The new position for the marker.
 */
fun Marker.animateMarkerPosition(finalPosition: LatLng) {
    // Each frame interpolates linearly between the marker's current position and finalPosition.
    val typeEvaluator: TypeEvaluator<LatLng> =
        TypeEvaluator<LatLng> { fraction, startValue, endValue ->
            LatLngInterpolator.Linear().interpolate(fraction, startValue, endValue)
        }
    // The "position" property reaches Marker through getPosition/setPosition, so the animation
    // starts from wherever the marker currently is.
    val property: Property<Marker, LatLng> =
        Property.of(Marker::class.java, LatLng::class.java, "position")
    val animator =
        ObjectAnimator.ofObject<Marker, LatLng>(this, property, typeEvaluator, finalPosition)
    animator.setDuration(600)
    animator.start()
}
