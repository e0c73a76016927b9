/*
 * Base wrapper that places Equipment on the map but draws each one from a richer item of type T
 * found under the equipment's id. setEquipments fills that lookup through getItemId; getMarker and
 * getDetailedMarker read it and fall back to getDefaultEquipment when the id is absent, which
 * yields null unless a subclass overrides it. Positions always come from the Equipment itself.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context

import androidx.collection.LongSparseArray

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.map.builder.MarkerBuilder

import timber.log.Timber

abstract class EquipmentMapWrapper<T>(context: Context, map: GoogleMap) : MapWrapper<Equipment>(map) {

    /**
     * Made during base construction by calling the abstract getMarkerBuilder, so an override runs
     * before its subclass's own properties are initialized and must not rely on them.
     */
    private val markerBuilder: MarkerBuilder<in T, *> = getMarkerBuilder(context)
    private val equipments = LongSparseArray<T>()

    fun setEquipments(equipments: List<T>) {
        Timber.d("setEquipments ${equipments.size}")
        // Clearing first drops items not in the new list; two items with the same id keep the
        // later one.
        this.equipments.clear()
        equipments.forEach { this.equipments.put(getItemId(it), it) }
    }

    abstract fun getMarkerBuilder(context: Context): MarkerBuilder<in T, *>

    override fun getMarker(item: Equipment): MarkerOptions {
        // Example: with items stored under ids 3 and 7, equipment id 5 gets getDefaultEquipment's
        // result, which may be null and is still handed to the builder.
        val equipment = if (equipments.containsKey(item.id)) equipments[item.id] else getDefaultEquipment(item)
        val markerResult = markerBuilder.createDefaultMarker(equipment, null)

        return MarkerOptions()
            .position(LatLng(item.latitude, item.longitude))
            .icon(markerResult.bitmapDescriptor)
            .anchor(0.5f, 0.5f)
    }

    override fun getDetailedMarker(item: Equipment): MarkerOptions {
        val equipment = if (equipments.containsKey(item.id)) equipments[item.id] else getDefaultEquipment(item)
        val markerResult = markerBuilder.createMarker(item.name, equipment, null)

        return MarkerOptions()
            .position(LatLng(item.latitude, item.longitude))
            .icon(markerResult.bitmapDescriptor)
            .anchor(markerResult.alignmentX, markerResult.alignmentY)
    }

    open protected fun getDefaultEquipment(equipment: Equipment): T? = null

    override fun getId(item: Equipment): Long = item.id
    /**
     * No standalone icon; icons here come only from markerBuilder.
     */
    override fun getMarkerIcon(item: Equipment): BitmapDescriptor? = null
    override fun getItemZoom(item: Equipment): Float = 16f
    override fun getLatitude(item: Equipment): Double = item.latitude
    override fun getLongitude(item: Equipment): Double = item.longitude

    /**
     * Must return the same value as the matching Equipment id, or lookups miss and fall back to
     * the default.
     */
    abstract fun getItemId(item: T): Long
}
