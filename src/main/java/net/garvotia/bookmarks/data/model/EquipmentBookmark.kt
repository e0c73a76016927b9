/*
 * Plain record of a bookmarked equipment; groupIds defaults to null.
 */
package net.garvotia.bookmarks.data.model

data class EquipmentBookmark(
    val equipmentId: Long,
    val typeId: Int,
    val equipmentName: String,
    val groupIds: List<Long>? = null
)
