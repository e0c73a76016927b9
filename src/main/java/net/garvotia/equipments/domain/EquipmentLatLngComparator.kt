/*
 * Orders equipment by position by handing each pair's position values to one LatLngComparator
 * instance, so sorting follows that comparator's ordering.
 */
package net.garvotia.equipments.domain

import java.util.Comparator

import net.garvotia.equipments.data.model.Equipment
import net.garvotia.stations.domain.LatLngComparator

class EquipmentLatLngComparator : Comparator<Equipment> {
    private val latLngComparator = LatLngComparator()

    override fun compare(o1: Equipment, o2: Equipment): Int {
        return latLngComparator.compare(o1.position, o2.position)
    }
}
