/*
 * Orders stops by name through compareValues; stops with equal names compare as equal.
 */
package net.garvotia.routes.domain

import net.garvotia.stops.data.model.Stop

private class StopNameComparator : Comparator<Stop> {
    override fun compare(o1: Stop, o2: Stop): Int = compareValues(o1.name, o2.name)
}
