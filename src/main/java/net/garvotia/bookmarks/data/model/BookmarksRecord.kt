/*
 * Describes the bookmark data stored as one Firestore document, with a list per bookmark kind plus
 * group links and time slots. Defaults on every property give Kotlin a no-argument constructor for
 * Firestore's object mapping.
 */
package net.garvotia.bookmarks.data.model

import com.google.firebase.firestore.Exclude

data class BookmarksRecord(
    var stops: MutableList<StopBookmarkRecord> = mutableListOf(),
    var equipments: MutableList<EquipmentBookmarkRecord> = mutableListOf(),
    var places: MutableList<PlaceBookmarkRecord> = mutableListOf(),
    var groups: MutableList<GroupBookmarkRecord> = mutableListOf(),
    var equipmentGroupLinks: MutableList<EquipmentBookmarkGroupLink> = mutableListOf(),
    var stopGroupLinks: MutableList<StopBookmarkGroupLink> = mutableListOf(),
    var commuteTimeSlot: MutableList<TimeSlotRecord> = mutableListOf(),
) {
    @Exclude
    fun isEmpty() = stops.isEmpty() &&
            equipments.isEmpty() &&
            places.isEmpty() &&
            places.isEmpty() &&
            groups.isEmpty() &&
            equipmentGroupLinks.isEmpty() &&
            stopGroupLinks.isEmpty() &&
            commuteTimeSlot.isEmpty()

    @Exclude
    fun isNotEmpty() = !isEmpty()

    /**
     * Fields missing from a stored document keep these defaults: 0 for ids and null for text.
     */
    data class StopBookmarkRecord(
        var id: Long = 0,
        var name: String? = null,
        var routeCode: String? = null,
        var directionCode: String? = null,
        var stopCode: String? = null,
    )

    data class EquipmentBookmarkRecord(
        var equipmentId: Long = 0,
        var typeId: Int = 0,
        var equipmentName: String? = null,
    )

    /**
     * Latitude and longitude are nullable, so a place may be stored without coordinates.
     */
    data class PlaceBookmarkRecord(
        var equipmentId: Long = 0,
        var typeId: Int = 0,
        var equipmentName: String? = null,
        var address: String? = null,
        var latitude: Double? = null,
        var longitude: Double? = null,
    )

    data class GroupBookmarkRecord(
        var id: Long = 0,
        var name: String? = null,
        var order: Int = 0,
    )

    data class TimeSlotRecord(
        val dayMask: Int = 0,
        val minuteOfDay: Int = 0,
    )
}
