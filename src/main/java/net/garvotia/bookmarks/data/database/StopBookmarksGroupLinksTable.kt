/*
 * Names the group-link table and its columns. Each COL_ index gives that column's position in
 * PROJECTION for cursor reads.
 */
package net.garvotia.bookmarks.data.database

object StopBookmarksGroupLinksTable {
    const val TABLE_NAME = "stopBookmarkGroupLinks"

    const val BOOKMARK_ID = "bookmarkId"
    const val GROUP_ID = "groupId"

    const val COL_BOOKMARK_ID = 0
    const val COL_GROUP_ID = 1

    val PROJECTION = arrayOf(
        BOOKMARK_ID,
        GROUP_ID
    )
}
