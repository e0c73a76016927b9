/*
 * Builds Google map markers for itinerary stops, and LegMapWrapper forwards its stop items here.
 * Simple markers use a small icon chosen by whether the stop is intermediate and are centred on
 * the stop. Detailed markers are drawn by LegMarkerBuilder, which also supplies their anchor.
 */
package net.garvotia.itineraries.ui.map

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.MarkerOptions

import net.garvotia.core.domain.MapUtils
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.task.StationAddMarkerTask
import net.garvotia.home.ui.map.wrapper.MapWrapper
import net.garvotia.itineraries.data.model.LegEquipment

import timber.log.Timber

class StopLegMapWrapper(
    private val context: Context,
    map: GoogleMap
) : MapWrapper<LegEquipment>(map) {

    private val legMarkerBuilder = LegMarkerBuilder(context)

    /**
     * Intermediate stops get the plain colored marker and the others the headsign marker, both
     * made by MapUtils.
     */
    override fun getMarkerIcon(item: LegEquipment): BitmapDescriptor {
        if (item.isIntermediate) {
            return MapUtils.createMarker(context, item.color)
        } else {
            return MapUtils.createHeadsignMarker(context, item.color)
        }
    }

    override fun getDetailedMarker(item: LegEquipment): MarkerOptions {
        Timber.d("getDetailedMarker ${item.hashCode()}")
        val markerOptions = MarkerOptions()
        // The content argument is null, and the anchor is taken from the builder's result rather
        // than fixed, so it matches how the bitmap was laid out.
        val markerResult = legMarkerBuilder.createMarker(item.name, item, null)
        markerOptions
            .position(item.position)
            .icon(markerResult.bitmapDescriptor)
            .anchor(markerResult.alignmentX, markerResult.alignmentY)

        return markerOptions
    }

    override fun getMarker(item: LegEquipment): MarkerOptions {
        Timber.d("getMarker ${item.hashCode()}")
        // The anchor (0.5, 0.5) puts the icon's centre on the stop position.
        return MarkerOptions()
            .position(item.position)
            .icon(getMarkerIcon(item))
            .anchor(.5f, .5f)
    }

    /**
     * Every stop zooms to the same fixed level, 15.
     */
    override fun getItemZoom(item: LegEquipment): Float = 15f

    override fun getId(item: LegEquipment): Long {
        return item.id
    }

    override fun getLatitude(item: LegEquipment): Double {
        return item.latitude
    }

    override fun getLongitude(item: LegEquipment): Double {
        return item.longitude
    }

    /**
     * isReset is ignored; each call returns a new StationAddMarkerTask for the given items.
     */
    override fun createAddMakerTask(map: GoogleMap, items: List<LegEquipment>, isReset: Boolean): AddMarkerTask<LegEquipment> {
        return StationAddMarkerTask(
            map,
            this,
            null,
            items,
        )
    }

    companion object

}
