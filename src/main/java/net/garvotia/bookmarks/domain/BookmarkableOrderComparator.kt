/*
 * Orders possibly null bookmarkables by ascending group order and treats a null item as order 0,
 * so null against order 2 gives -1.
 */
package net.garvotia.bookmarks.domain

import java.util.Comparator
import net.garvotia.bookmarks.data.model.Bookmarkable

class BookmarkableOrderComparator : Comparator<Bookmarkable?> {

    override fun compare(lhs: Bookmarkable?, rhs: Bookmarkable?): Int {
        return compare((lhs?.bookmarkableGroupOrder ?: 0).toLong(), (rhs?.bookmarkableGroupOrder ?: 0).toLong())
    }

    fun compare(x: Long, y: Long): Int {
        return if (x < y) -1 else if (x == y) 0 else 1
    }

}
