/*
 * Names the stopBookmarkGroupLinks table, which links a stop bookmark id to a group id.
 */
package net.garvotia.data.database.table;

/**
 * Requete lie aux {@link StopBookmarksGroupLinksTable}.
 */
public interface StopBookmarksGroupLinksTable {
    static final String TABLE_NAME = "stopBookmarkGroupLinks";

    static final String BOOKMARK_ID = "bookmarkId";
    static final String GROUP_ID = "groupId";

    static final String[] PROJECTION = new String[] {
            BOOKMARK_ID, GROUP_ID,
    };

    /**
     * These indexes match PROJECTION order: bookmark id at 0, group id at 1.
     */
    static final int COL_BOOKMARK_ID = 0;
    static final int COL_GROUP_ID = 1;
}
