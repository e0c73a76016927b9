/*
 * Mutable real-time delay record for one route, direction and stop, keyed by those codes and
 * sortable.
 */
package net.garvotia.schedules.data.model

data class RealtimeSchedule(
    var routeCode: String,
    var stopCode: String,
    var directionCode: String,
    var directionName: String,
    var delay: Long = 0L
): Comparable<RealtimeSchedule> {

    /**
     * Uses the same routeCode:directionCode:stopCode format as Schedule.key.
     */
    val key: String
        get() = "$routeCode:$directionCode:$stopCode"

    override fun compareTo(other: RealtimeSchedule): Int {
        val values = this
        // Codes sort descending because other is the receiver, and only delay, the final
        // tie-break, sorts ascending.
        var cmp: Int = other.routeCode.compareTo(values.routeCode)
        if (cmp != 0) return cmp
        cmp = other.directionCode.compareTo(values.directionCode)
        if (cmp != 0) return cmp
        cmp = other.stopCode.compareTo(values.stopCode)
        return if (cmp != 0) cmp else compare(values.delay, other.delay)
    }

    fun compare(first: Long, second: Long): Int {
        return if (first < second) -1 else if (first == second) 0 else 1
    }
}
