/*
 * Reads and writes rows of the equipments table, where a row is found by the pair of _id and
 * typeId, and builds each Equipment from the columns in PROJECTION order. Lookups build a cursor,
 * either on the io scheduler or through a base class helper. They then convert it on the
 * computation scheduler with list() or first(). Writes run in a transaction. Removal also deletes
 * the matching equipmentBookmarks row, and setPlaces rebuilds all place-type rows and their group
 * links from bookmark data.
 */
package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import net.garvotia.data.model.Bookmarks;
import net.garvotia.data.model.Equipment;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.WordUtils;

public class EquipmentsDatabaseGateway extends AbstractDatabaseGateway<Equipment> {

    private static final String TAG = LogUtil.makeLogTag(EquipmentsDatabaseGateway.class);

    /**
     * getSingleFromCursor reads these columns by position, so adding or moving a column must be
     * matched there: 0 is _id, 3 is equipmentCode, and 13 and 14 are the centroid.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "typeId",
            "subtypeId",
            "equipmentCode",
            "equipmentName",
            "normalizedName",
            "address",
            "details",
            "phone",
            "url",
            "weight",
            "latitude",
            "longitude",
            "centroidLat",
            "centroidLng",
            "radius"
    };

    public EquipmentsDatabaseGateway() {
        super("equipments");
        setProjection(PROJECTION);
    }

    public Single<Equipment> getEquipment(long equipmentId, Equipment.Type type) {
        return getById(equipmentId, type);
    }

    /**
     * Gets the rows whose typeId equals the type's id and turns them into a list on the
     * computation scheduler.
     */
    public Single<List<Equipment>> getEquipments(Equipment.Type type) {
        return getByType(type)
                .observeOn(Schedulers.computation())
                .map(list());
    }

    /**
     * Matches by name through the keyword query file; getByName shows how the keyword is rewritten
     * first.
     */
    public Single<List<Equipment>> getEquipmentsByKeyword(String keyword) {
        return getByName(keyword)
                .observeOn(Schedulers.computation())
                .map(list());
    }

    /**
     * Both deletes for every equipment share one transaction. If any delete throws, the error is
     * emitted and endTransaction then runs without the success mark, so every deletion in the
     * batch is rolled back. The bookmark delete matches on equipmentId and typeId and affects no
     * row when the equipment has no bookmark.
     */
    public Completable remove(List<Equipment> equipmentList) {
        return Completable.create(e -> {
            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (Equipment equipment : equipmentList) {
                    // On supprime le favori (s'il existe)
                    database.delete("equipmentBookmarks",
                            String.format("%s=? AND %s=?", "equipmentId", "typeId"),
                            new String[]{
                                    String.valueOf(equipment.getId()),
                                    String.valueOf(equipment.getType().getId())
                            });

                    // Suppression de l'equipement
                    database.delete("equipments",
                            String.format("%s=? AND %s=?", "_id", "typeId"),
                            new String[]{
                                    String.valueOf(equipment.getId()),
                                    String.valueOf(equipment.getType().getId())
                            });
                }
                database.setTransactionSuccessful();
            } catch (Exception e1) {
                e.onError(e1);
            } finally {
                database.endTransaction();
            }
            e.onComplete();
        });
    }

    /**
     * Rewrites only the seven columns set by getContentValues, on the row with this id and type;
     * other columns keep their stored values, and nothing changes when no row matches.
     */
    public Completable update(Equipment equipment) {
        return Completable.create(e -> {
            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                database.update(
                        "equipments",
                        getContentValues(equipment),
                        String.format("%s=? AND %s=?", "_id", "typeId"),
                        new String[]{
                                String.valueOf(equipment.getId()),
                                String.valueOf(equipment.getType().getId())
                        });

                database.setTransactionSuccessful();
            } catch (Exception e1) {
                e.onError(e1);
            } finally {
                database.endTransaction();
            }
            e.onComplete();
        });
    }

    public Single<Equipment> getEquipmentByStopCode(String code) {
        return getByStopCode(code)
                .observeOn(Schedulers.computation())
                .map(first());
    }

    /**
     * Package-private cursor of every equipments row whose typeId equals the type's id.
     */
    Single<Cursor> getByType(Equipment.Type type) {
        return getCursor("equipments", "typeId", String.valueOf(type.getId()));
    }

    private Single<Cursor> getByName(String keyword) {
        // The keyword is normalized and upper-cased, then spaces become '%', single quotes are
        // doubled because the value is put into SQL text, and hyphens become spaces. For a
        // normalized keyword ST-JEAN D'ARC this gives ST-JEAN%D'ARC, then ST-JEAN%D''ARC, then ST
        // JEAN%D''ARC. Hyphens are handled after spaces, so a hyphen yields a literal space, not a
        // '%'.
        keyword = WordUtils.normalize(keyword).toUpperCase(Locale.ENGLISH);
        keyword = keyword.replaceAll(" ", "%");
        keyword = keyword.replaceAll("'", "''");
        keyword = keyword.replaceAll("-", " ");
        return queryFile("select_equipments_by_keyword.sql", "@keyword", keyword);
    }

    private Single<Cursor> getByStopCode(String code) {
        // Quotes are doubled for the same reason as in getByName; the code is otherwise passed
        // unchanged.
        code = code.replaceAll("'", "''");
        return queryFile("select_equipment_by_stop_code.sql", "@stopCode", code);
    }

    /**
     * The query runs on the io scheduler when subscribed, and first() then turns the cursor into
     * one Equipment on the computation scheduler. Both id and type id are bound, because getNewId
     * numbers ids per type, so the same _id can exist under several types.
     */
    public Single<Equipment> getById(long id, Equipment.Type type) {
        return Single.fromCallable(() -> {
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("equipments");

            return builder.query(getReadableDatabase(),
                    PROJECTION,
                    String.format("%s = ? AND %s = ?", "_id", "typeId"),
                    new String[]{
                            String.valueOf(id),
                            String.valueOf(type.getId())
                    },
                    null, null, null);
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(first());
    }

    /**
     * Works like getById but matches equipmentCode, and takes the type as a raw id instead of an
     * Equipment.Type.
     */
    public Single<Equipment> getByCode(String code, long type) {
        return Single.fromCallable(() -> {
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("equipments");

            return builder.query(getReadableDatabase(),
                    PROJECTION,
                    String.format("%s = ? AND %s = ?", "equipmentCode", "typeId"),
                    new String[]{
                            code,
                            String.valueOf(type)
                    },
                    null, null, null);
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(first());

    }

    /**
     * Returns one more than the highest _id among rows of this type: for stored ids 4, 7 and 9 the
     * query yields 10. With no row of that type the cursor is empty and the result is 0. If the
     * query throws, the error is logged and -1 is returned. Runs synchronously on the caller's
     * thread.
     */
    public long getNewId(Equipment.Type type) {
        final SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    String.format("SELECT %s+1 FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT 1",
                            "_id",
                            "equipments",
                            "typeId",
                            "_id"),
                    new String[]{
                            String.valueOf(type.getId())
                    });
            final long res = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            db.setTransactionSuccessful();
            return res;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Replaces the row with this id and type by deleting and then inserting in one transaction. If
     * a step throws, neither change is kept and the exception reaches the caller. Only the columns
     * of getContentValues are written, so other columns of the replaced row are lost.
     */
    public void insert(Equipment equipment) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // On supprime l'ancien equipement s'il existe
            db.delete("equipments"
                    , String.format("%s=? AND %s=?", "_id", "typeId")
                    , new String[]{
                            String.valueOf(equipment.getId()),
                            String.valueOf(equipment.getType().getId())
                    });

            // On l'insert
            db.insert("equipments", null, getContentValues(equipment));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The old place rows are deleted before the transaction begins, so that delete stands even if
     * the insert loop later fails.
     */
    public void setPlaces(List<Bookmarks.EquipmentBookmark> places) {
        final SQLiteDatabase db = getWritableDatabase();
        db.delete("equipments"
                , String.format("%s=?", "typeId")
                , new String[]{
                        String.valueOf(Equipment.Type.TYPE_PLACE.getId()),
                });

        db.beginTransaction();
        try {
            for (Bookmarks.EquipmentBookmark place : places) {
                insertPlace(db, place);
                // Only places with a group get a row in equipmentBookmarkGroupLinks, keyed by the
                // bookmark's equipmentId, typeId and groupId.
                if (place.groupId != null) {
                    insertPlaceGroup(db, place);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With CONFLICT_IGNORE, a place whose key already exists leaves the stored row as it is. A
     * thrown SQLException is only logged, so one bad place does not stop the loop in setPlaces.
     */
    private void insertPlace(final SQLiteDatabase db, Bookmarks.EquipmentBookmark place) {
        // Skip empty bookmarks
        if (place.equipmentId == 0
                && place.longitude == 0
                && place.latitude == 0
                && place.typeId == 0) {
            return;
        }

        try {
            db.insertWithOnConflict("equipments", null, getPlaceContentValues(place), SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void insertPlaceGroup(SQLiteDatabase db, Bookmarks.EquipmentBookmark place) {
        try {
            db.insertWithOnConflict("equipmentBookmarkGroupLinks", null, getPlaceGroupContentValues(place), SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fills only these seven columns. normalizedName is derived here from the bookmark's name,
     * while code, details and the other projected columns stay unset.
     */
    private ContentValues getPlaceContentValues(Bookmarks.EquipmentBookmark place) {
        ContentValues values = new ContentValues();
        values.put("_id", place.equipmentId);
        values.put("typeId", place.typeId);
        values.put("equipmentName", place.equipmentName);
        values.put("normalizedName", WordUtils.normalize(place.equipmentName));
        values.put("address", place.address);
        values.put("latitude", place.latitude);
        values.put("longitude", place.longitude);
        return values;
    }

    private ContentValues getPlaceGroupContentValues(Bookmarks.EquipmentBookmark place) {
        ContentValues values = new ContentValues();
        values.put("equipmentId", place.equipmentId);
        values.put("typeId", place.typeId);
        values.put("groupId", place.groupId);
        return values;
    }

    private ContentValues getContentValues(Equipment equipment) {
        ContentValues values = new ContentValues();
        values.put("_id", equipment.getId());
        values.put("typeId", equipment.getType().getId());
        values.put("equipmentName", equipment.getName());
        values.put("normalizedName", equipment.getNormalizedName());
        values.put("address", equipment.getAddress());
        values.put("latitude", equipment.getLatitude());
        values.put("longitude", equipment.getLongitude());
        return values;
    }

    /**
     * Reads by position, so each index must match PROJECTION. The centroid goes through the base
     * getDouble helper with null as the fallback, while the other numeric columns use the Cursor
     * getters directly.
     */
    @Override
    public Equipment getSingleFromCursor(Cursor c) {
        final Equipment equipment = new Equipment();

        equipment.setId(c.getLong(0));
        equipment.setCode(c.getString(3));

        equipment.setType(c.getInt(1));
        equipment.setSubType(c.getInt(2));
        equipment.setName(c.getString(4));
        equipment.setNormalizedName(c.getString(5));
        equipment.setAddress(c.getString(6));
        equipment.setDetails(c.getString(7));
        equipment.setPhone(c.getString(8));
        equipment.setUrl(c.getString(9));

        equipment.setWeight(c.getFloat(10));

        equipment.setLatitude(c.getDouble(11));
        equipment.setLongitude(c.getDouble(12));
        equipment.setCentroidLat(getDouble(c, 13, null));
        equipment.setCentroidLng(getDouble(c, 14, null));
        equipment.setRadius(c.getFloat(15));

        return equipment;
    }
}
