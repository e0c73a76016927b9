/*
 * Defines the parcelable contract for bookmarked items: identity, group placement and order,
 * display name, coordinates and equipment type.
 */
package net.garvotia.bookmarks.data.model

import android.os.Parcelable
import net.garvotia.equipments.data.model.Equipment

interface Bookmarkable : Parcelable {
    val bookmarkableId: Long
    val bookmarkableGroupId: Long
    val bookmarkableGroupOrder: Int
    val name: String
    val latitude: Double
    val longitude: Double
    val type: Equipment.Type

    fun isSameType(t: Bookmarkable): Boolean
}
