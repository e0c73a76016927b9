/*
 * Extends the equipment column names with the group id and group order of the
 * equipmentBookmarksView.
 */
package net.garvotia.data.database.table;

public interface EquipmentBookmarksView extends EquipmentsTable {
    String TABLE_NAME = "equipmentBookmarksView";

    public static final String GROUP_ID = "groupId";
    public static final String GROUP_ORDER = "groupOrder";

    String[] PROJECTION = new String[] { _ID, TYPE_ID, SUBTYPE_ID, EQUIPMENT_CODE, EQUIPMENT_NAME, NORMALIZED_NAME, ADDRESS, DETAILS, PHONE, URL, WEIGHT,
            LATITUDE, LONGITUDE, GROUP_ID, GROUP_ORDER, };

    /**
     * The group columns sit after the thirteen equipment columns in PROJECTION, at 13 and 14.
     */
    int COL_GROUP_ID = 13;
    int COL_GROUP_ORDER = 14;
}
