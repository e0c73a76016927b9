package net.garvotia.itineraries.ui.map

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import net.garvotia.bikes.data.model.Bike
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.domain.task.AddMarkerTask
import net.garvotia.home.ui.map.task.StationAddMarkerTask
import net.garvotia.home.ui.map.wrapper.BikeMapWrapper
import net.garvotia.home.ui.map.wrapper.MapWrapper
import net.garvotia.itineraries.data.model.LegEquipment

/**
 * Map wrapper for itinerary legs that delegates icons, markers and zoom to a bike or stop wrapper
 * chosen by each item's type, while ids and positions come from the leg itself.
 */
class LegMapWrapper(
    context: Context,
    map: GoogleMap,
) : MapWrapper<LegEquipment>(map) {

    private val mBikeMapWrapper = BikeMapWrapper(context, map)
    private val mStopLegMapWrapper = StopLegMapWrapper(context, map)

    /**
     * The bike wrapper gets the new list first, then bike-type leg markers are removed and
     * refreshed so they are rebuilt from the updated data.
     */
    fun setBikes(bikes: List<Bike>) {
        mBikeMapWrapper.setEquipments(bikes)
        removeBikesMarkers()
        refreshMarkers()
    }

    /**
     * Only bike-type items are removed; stop markers stay on the map.
     */
    private fun removeBikesMarkers() {
        items.forEach { equipment ->
            if (Equipment.Type.TYPE_BIKE == equipment.type) {
                removeMarker(equipment)
            }
        }
    }

    override fun getMarkerIcon(item: LegEquipment): BitmapDescriptor {
        return getMapWrapper(item).getMarkerIcon(item)
    }

    override fun getMarker(item: LegEquipment): MarkerOptions {
        return getMapWrapper(item).getMarker(item)
    }

    /**
     * The position is set again from the leg's own coordinates, overriding whatever the delegate
     * put on the options.
     */
    override fun getDetailedMarker(item: LegEquipment): MarkerOptions {
        return getMapWrapper(item).getDetailedMarker(item)
            .position(LatLng(item.latitude, item.longitude))
    }

    override fun getItemZoom(item: LegEquipment): Float {
        return getMapWrapper(item).getItemZoom(item)
    }

    /**
     * Ids come from legId rather than the delegate's id, so markers are keyed per leg.
     */
    override fun getId(item: LegEquipment): Long {
        return item.legId.toLong()
    }

    override fun getLatitude(item: LegEquipment): Double {
        return item.latitude
    }

    override fun getLongitude(item: LegEquipment): Double {
        return item.longitude
    }

    override fun createAddMakerTask(map: GoogleMap, items: List<LegEquipment>, isReset: Boolean): AddMarkerTask<LegEquipment> {
        return StationAddMarkerTask(
            map,
            this,
            null,
            items,
        )
    }

    /**
     * Any type other than bike or stop throws IllegalStateException, so every item passed here
     * must be one of those two types.
     */
    private fun getMapWrapper(equipment: LegEquipment): MapWrapper<in LegEquipment> {
        val mapWrapper: MapWrapper<in LegEquipment> = when (equipment.type) {
            Equipment.Type.TYPE_BIKE -> mBikeMapWrapper
            Equipment.Type.TYPE_STOP -> mStopLegMapWrapper
            else -> throw IllegalStateException("Type not supported.")
        }
        return mapWrapper
    }
}
