/*
 * Names the equipmentBookmarkGroupLinks table, whose rows pair an equipment id and type id with a
 * group id.
 */
package net.garvotia.data.database.table;

/**
 * Requete lie aux {@link EquipmentBookmarksGroupLinksTable}.
 */
public interface EquipmentBookmarksGroupLinksTable {
    static final String TABLE_NAME = "equipmentBookmarkGroupLinks";

    static final String EQUIPMENT_ID = "equipmentId";
    static final String TYPE_ID = "typeId";
    static final String GROUP_ID = "groupId";

    static final String[] PROJECTION = new String[] {
            EQUIPMENT_ID, TYPE_ID, GROUP_ID,
    };

    /**
     * Each COL_ value is its column's index in PROJECTION, so reorder both together.
     */
    static final int COL_EQUIPMENT_ID = 0;
    static final int COL_TYPE_ID = 1;
    static final int COL_GROUP_ID = 2;
}
