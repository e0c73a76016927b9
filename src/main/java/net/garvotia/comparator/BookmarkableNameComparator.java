/*
 * Orders bookmarkables by group order, then within a group puts stop bookmarks ahead of the others
 * and sorts by name.
 */
package net.garvotia.comparator;

import java.util.Comparator;

import net.garvotia.data.model.Bookmarkable;
import net.garvotia.data.model.StopBookmark;

public class BookmarkableNameComparator implements Comparator<Bookmarkable> {

    private final BookmarkableOrderComparator mBookmarkableOrderComparator = new BookmarkableOrderComparator();

    @Override
    public int compare(Bookmarkable lhs, Bookmarkable rhs) {
        int result = mBookmarkableOrderComparator.compare(lhs, rhs);

        if (result == 0) {
            return compareName(lhs, rhs);
        }
        return result;
    }

    private int compareName(Bookmarkable lhs, Bookmarkable rhs) {
        // Kind decides before names: with equal group order, a stop bookmark always precedes a
        // non-stop one.
        final boolean lhsStop = lhs instanceof StopBookmark;
        final boolean rhsStop = rhs instanceof StopBookmark;

        if (lhsStop && !rhsStop) {
            return -1;
        } else if (!lhsStop && rhsStop) {
            return 1;
        }

        // Reached only when both are stops or both are not; an item lacking a name is placed
        // first, with the left side checked before the right.
        if (lhs == null || lhs.getName() == null) {
            return -1;
        } else if (rhs == null || rhs.getName() == null) {
            return 1;
        }

        // Two stops use StopBookmark's own ordering; other items compare names case-sensitively
        // with String.compareTo.
        if (lhsStop) {
            return ((StopBookmark) lhs).compareTo((StopBookmark) rhs);
        } else {
            return lhs.getName().compareTo(rhs.getName());
        }
    }
}
