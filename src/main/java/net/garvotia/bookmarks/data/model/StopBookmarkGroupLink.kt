package net.garvotia.bookmarks.data.model

/**
 * Both ids default to null, so an empty instance carries no link.
 */
data class StopBookmarkGroupLink(
        val bookmarkId: Long? = null,
        val groupId: Long? = null
)
