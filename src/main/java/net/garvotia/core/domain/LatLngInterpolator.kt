/*
 * Linear blend of two coordinates. A fraction of 0.5 between (0,0) and (10,20) gives (5,10).
 */
package net.garvotia.core.domain

import com.google.android.gms.maps.model.LatLng

interface LatLngInterpolator {
    class Linear {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng = LatLng(
            a.latitude + (b.latitude - a.latitude) * fraction,
            a.longitude + (b.longitude - a.longitude) * fraction
        )
    }
}
