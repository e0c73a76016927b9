/*
 * Names the equipmentBookmarks table and its equipment id, type id and name columns, with COL_
 * indexes that follow PROJECTION order from 0 to 2.
 */
package net.garvotia.data.database.table;

public interface EquipmentBookmarksTable {
    String TABLE_NAME = "equipmentBookmarks";

    String EQUIPMENT_ID = "equipmentId";
    String TYPE_ID = "typeId";
    String EQUIPMENT_NAME = "equipmentName";

    String[] PROJECTION = new String[] { EQUIPMENT_ID, TYPE_ID, EQUIPMENT_NAME, };

    int COL_EQUIPMENT_ID = 0;
    int COL_TYPE_ID = 1;
    int COL_EQUIPMENT_NAME = 2;
}
