/*
 * Links an equipment and type to a group; every field may be null.
 */
package net.garvotia.bookmarks.data.model

data class EquipmentBookmarkGroupLink(
    val equipmentId: Long? = null,
    val typeId: Int? = null,
    val groupId: Long? = null
)
