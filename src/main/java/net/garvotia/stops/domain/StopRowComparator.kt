package net.garvotia.stops.domain

import net.garvotia.stops.data.model.Stop

/**
 * Sorts stops by their row, the order in which the station lists its lines.
 */
class StopRowComparator : Comparator<Stop> {

    override fun compare(lhs: Stop, rhs: Stop): Int {
        // Equal rows compare as 0, keeping their order in a stable sort.
        return lhs.row.compareTo(rhs.row)
    }
}
