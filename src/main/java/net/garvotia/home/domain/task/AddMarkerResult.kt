/*
 * Mutable holder for one item's computed map options (marker, circle, traffic marker) plus a
 * detail flag; toString reports only the marker options and item.
 */
package net.garvotia.home.domain.task

import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.MarkerOptions

class AddMarkerResult<T> {
    var markerOptions: MarkerOptions? = null
    var circleOptions: CircleOptions? = null
    var trafficOptions: MarkerOptions? = null
    var item: T? = null
    var detailed = false

    override fun toString(): String {
        return "AddMarkerResult{" + "markerOptions=" + markerOptions + ", item=" + item + '}'
    }
}
