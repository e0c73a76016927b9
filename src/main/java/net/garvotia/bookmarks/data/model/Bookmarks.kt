/*
 * Holds a mutable list of bookmarked items with their groups, and reports whether any item has the
 * stop, bike or park type; each check is false on an empty list.
 */
package net.garvotia.bookmarks.data.model

import net.garvotia.equipments.data.model.Equipment
import net.garvotia.settings.data.model.Group

data class Bookmarks(
    val bookmarks: MutableList<Bookmarkable>,
    val groups: List<Group>
) {
    fun hasStops(): Boolean {
        return bookmarks.any { it.type == Equipment.Type.TYPE_STOP }
    }

    fun hasBikes(): Boolean {
        return bookmarks.any { it.type == Equipment.Type.TYPE_BIKE }
    }

    fun hasParks(): Boolean {
        return bookmarks.any { it.type == Equipment.Type.TYPE_PARK }
    }
}
