/*
 * Sorts trip stops by ascending order value and treats any pair containing a null as equal.
 */
package net.garvotia.routes.domain

import java.util.Comparator
import net.garvotia.routes.data.model.TripStop

class TripStopOrderComparator : Comparator<TripStop?> {
    override fun compare(o1: TripStop?, o2: TripStop?): Int {
        return if (o1 != null && o2 != null) {
            o1.order.compareTo(o2.order)
        } else {
            0
        }
    }
}
