/*
 * Orders possibly null bookmarkables by group order. Within an equal order it puts stop bookmarks
 * ahead of other kinds, then sorts by name.
 */
package net.garvotia.bookmarks.domain

import java.util.Comparator
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.bookmarks.data.model.StopBookmark

class BookmarkableNameComparator : Comparator<Bookmarkable?> {

    private val bookmarkableOrderComparator = BookmarkableOrderComparator()

    override fun compare(lhs: Bookmarkable?, rhs: Bookmarkable?): Int {
        val comparaison = bookmarkableOrderComparator.compare(lhs, rhs)
        return if (comparaison == 0) {
            this.compareName(lhs, rhs)
        } else comparaison
    }


    private fun compareName(lhs: Bookmarkable?, rhs: Bookmarkable?): Int {
        val isStopLeft = lhs is StopBookmark
        val isStopRight = rhs is StopBookmark
        // Null is not a StopBookmark, so a null item counts as a non-stop here and falls through
        // to the name checks.
        if (isStopLeft && !isStopRight) return -1
        if (!isStopLeft && isStopRight) return 1

        // A missing name sorts first; two items whose names are both missing are
        // equal.
        val nameLeft = lhs?.name ?: return if (rhs?.name == null) 0 else -1
        val nameRight = rhs?.name ?: return 1

        // Two stops defer to StopBookmark's own compareTo rather than to their names. Other pairs
        // compare names with String.compareTo, which is case-sensitive, so "B" sorts before "a".
        return if (isStopLeft) (lhs as StopBookmark).compareTo(rhs as StopBookmark) else nameLeft.compareTo(nameRight)
    }
}
