/*
 * Orders bookmarkables by ascending group id, using a three-way compare on the two Long values
 * that returns -1, 0 or 1.
 */
package net.garvotia.bookmarks.domain

import java.util.Comparator
import net.garvotia.bookmarks.data.model.Bookmarkable

class BookmarkableGroupComparator : Comparator<Bookmarkable> {

    override fun compare(lhs: Bookmarkable, rhs: Bookmarkable): Int {
        return compare(lhs.bookmarkableGroupId, rhs.bookmarkableGroupId)
    }

    fun compare(x: Long, y: Long): Int {
        return if (x < y) -1 else if (x == y) 0 else 1
    }

}
