/*
 * Finds equipment of one type inside a map viewport and maps each result row into an Equipment.
 * getEquipments fills the placeholders of select_equipments_by_map_area.sql with the type id and
 * the north-east and south-west corners of the LatLngBounds. getSingleFromCursor then reads the
 * returned columns by position.
 */
package net.garvotia.data.gateway.database;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Single;

import net.garvotia.data.model.Equipment;

public class EquipmentsAreaDatabaseGateway extends AbstractDatabaseGateway<Equipment> {

    public EquipmentsAreaDatabaseGateway() {
        super("equipments");
    }

    /**
     * The type id is passed as a String, while the four corner coordinates are passed as doubles.
     * The two corners span the visible rectangle, for example north-east (48.9, 2.4) and
     * south-west (48.8, 2.2).
     */
    public Single<Cursor> getEquipments(final Equipment.Type type, final LatLngBounds latLngBounds) {
        return queryFile("select_equipments_by_map_area.sql",
                "@typeId", String.valueOf(type.getId()),
                "@northEastLatitude", latLngBounds.northeast.latitude,
                "@northEastLongitude", latLngBounds.northeast.longitude,
                "@southWestLatitude", latLngBounds.southwest.latitude,
                "@southWestLongitude", latLngBounds.southwest.longitude);
    }

    @Override
    public Equipment getSingleFromCursor(final Cursor cursor) {
        final Equipment equipment = new Equipment();
        equipment.setId(cursor.getLong(0));
        equipment.setType(cursor.getInt(1));
        equipment.setSubType(cursor.getInt(2));
        equipment.setCode(cursor.getString(3));
        equipment.setName(cursor.getString(4));
        equipment.setNormalizedName(cursor.getString(5));
        equipment.setAddress(cursor.getString(6));
        equipment.setDetails(cursor.getString(7));
        equipment.setPhone(cursor.getString(8));
        equipment.setUrl(cursor.getString(9));
        equipment.setWeight(cursor.getFloat(10));
        equipment.setLatitude(cursor.getDouble(11));
        equipment.setLongitude(cursor.getDouble(12));
        // Indexes 13 to 15 hold the centroid latitude, centroid longitude and radius. The query
        // file must return them in this order, after columns 0 to 12.
        equipment.setCentroidLat(cursor.getDouble(13));
        equipment.setCentroidLng(cursor.getDouble(14));
        equipment.setRadius(cursor.getFloat(15));
        return equipment;
    }
}
