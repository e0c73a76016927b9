package net.garvotia.stops.domain

import android.location.Location
import net.garvotia.stops.data.model.Stop

/**
 * Sorts stops from the nearest to the farthest from the location.
 */
class StopDistanceComparator(private val location: Location) : Comparator<Stop> {

    override fun compare(lhs: Stop, rhs: Stop): Int {
        // Each comparison computes both distances again; equal distances compare as 0.
        return lhs.getDistanceTo(location).compareTo(rhs.getDistanceTo(location))
    }
}
