/*
 * Adapts EquipmentMapWrapper to parks: park markers come from a ParkMarkerBuilder, a park's id is
 * its own id, and an equipment is turned into a park with Park.createInvalidWithEquipment. Markers
 * are inserted by an EquipmentAddMarkerTask that is given this wrapper and the animation flag.
 */
package net.garvotia.home.ui.map.wrapper

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.home.ui.map.builder.ParkMarkerBuilder
import net.garvotia.home.ui.map.task.EquipmentAddMarkerTask
import net.garvotia.parks.data.model.Park

/**
 * Map wrapper for [Park]s.
 */
class ParkMapWrapper(context: Context, map: GoogleMap) : EquipmentMapWrapper<Park>(context, map) {

    override fun getMarkerBuilder(context: Context): ParkMarkerBuilder {
        return ParkMarkerBuilder(context)
    }

    override fun getDefaultEquipment(equipment: Equipment) = Park.createInvalidWithEquipment(equipment)

    override fun getItemId(item: Park) = item.id

    override fun createAddMakerTask(
        map: GoogleMap,
        items: List<Equipment>,
        shouldAnimateInsertion: Boolean
    ): EquipmentAddMarkerTask {
        return EquipmentAddMarkerTask(map, items, this, shouldAnimateInsertion)
    }

}
