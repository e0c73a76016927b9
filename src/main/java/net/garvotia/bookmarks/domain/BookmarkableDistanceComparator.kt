/*
 * Orders bookmarkables first by their group order and, when those tie and a reference location has
 * been set, by straight-line distance from that location, nearer first. Callers set the location
 * before sorting. Until then, or after setting null, ties stay equal.
 */
package net.garvotia.bookmarks.domain

import android.location.Location
import android.location.LocationManager
import java.util.Comparator
import net.garvotia.bookmarks.data.model.Bookmarkable

class BookmarkableDistanceComparator : Comparator<Bookmarkable> {
    private var locationToCompare: Location? = null

    private val bookmarkableOrderComparator = BookmarkableOrderComparator()

    fun setLocationToCompare(locationToCompare: Location?) {
        this.locationToCompare = locationToCompare
    }

    override fun compare(lhs: Bookmarkable, rhs: Bookmarkable): Int {
        val comparaison = bookmarkableOrderComparator.compare(lhs, rhs)
        // Distance only breaks ties, so group order always wins: orders 1 and 2 give -1 however
        // far apart the two items are.
        return if (comparaison == 0 && locationToCompare != null) {
            return compareDistance(lhs, rhs)
        } else comparaison
    }


    private fun compareDistance(lhs: Bookmarkable, rhs: Bookmarkable): Int {
        val location0 = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lhs.latitude
            longitude = lhs.longitude
        }
        val location1 = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = rhs.latitude
            longitude = rhs.longitude
        }

        return java.lang.Float.compare(
            locationToCompare!!.distanceTo(location0),
            locationToCompare!!.distanceTo(location1)
        )
    }
}
