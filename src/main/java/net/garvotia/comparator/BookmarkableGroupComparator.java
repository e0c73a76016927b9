/*
 * Orders bookmarkables by ascending group id.
 */
package net.garvotia.comparator;

import java.util.Comparator;

import net.garvotia.data.model.Bookmarkable;

public class BookmarkableGroupComparator implements Comparator<Bookmarkable> {

    @Override
    public int compare(Bookmarkable lhs, Bookmarkable rhs) {
        return compare(lhs.getBookmarkableGroupId(), rhs.getBookmarkableGroupId());
    }

    public int compare(long lhs, long rhs) {
        // A three-way compare avoids subtracting longs, which could overflow; e.g. 4 vs 9 gives
        // -1.
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }
}
