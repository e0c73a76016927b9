/*
 * Orders bookmarkables by ascending group order; the distance and name comparators use it as their
 * primary key before their own tie-breaks.
 */
package net.garvotia.comparator;

import java.util.Comparator;

import net.garvotia.data.model.Bookmarkable;

public class BookmarkableOrderComparator implements Comparator<Bookmarkable> {

    @Override
    public int compare(Bookmarkable lhs, Bookmarkable rhs) {
        return compare(lhs.getBookmarkableGroupOrder(), rhs.getBookmarkableGroupOrder());
    }

    public int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

}
