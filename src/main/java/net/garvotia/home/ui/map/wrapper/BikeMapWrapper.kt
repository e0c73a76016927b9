/*
 * Specializes the equipment wrapper for Bike items: a BikeMarkerBuilder draws them, bikes are
 * keyed by id so they can be matched to Equipment ids, and adding markers goes to an
 * EquipmentAddMarkerTask that receives this wrapper and the clustered flag.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context

import com.google.android.gms.maps.GoogleMap

import net.garvotia.bikes.data.model.Bike
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.map.builder.BikeMarkerBuilder
import net.garvotia.home.ui.map.task.EquipmentAddMarkerTask

class BikeMapWrapper(context: Context, map: GoogleMap) : EquipmentMapWrapper<Bike>(context, map) {

    override fun getMarkerBuilder(context: Context): BikeMarkerBuilder {
        return BikeMarkerBuilder(context)
    }

    /**
     * Must equal the matching Equipment id, because the base class looks bikes up by the
     * equipment's id.
     */
    override fun getItemId(item: Bike): Long = item.id

    override fun createAddMakerTask(
        map: GoogleMap,
        items: List<Equipment>,
        clustered: Boolean
    ): EquipmentAddMarkerTask {
        return EquipmentAddMarkerTask(map, items, this, clustered)
    }

    /**
     * Used when no bike was stored for an equipment id, so the builder gets a Bike made from the
     * equipment instead of the base class's null.
     */
    override fun getDefaultEquipment(equipment: Equipment): Bike =
        Bike.createInvalidWithEquipment(equipment)
}
