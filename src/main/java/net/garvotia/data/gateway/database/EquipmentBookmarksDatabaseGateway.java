/*
 * Stores and queries equipment bookmarks and their links to bookmark groups in the local SQLite
 * database. Reads go through equipmentBookmarksView and come back as Equipment built by
 * getSingleFromCursor. Writes go directly to the equipmentBookmarks and
 * equipmentBookmarkGroupLinks tables. Adding, removing and toggling a bookmark end by calling
 * SyncService.startWrite. setBookmarks replaces the whole local set from a Bookmarks list without
 * starting a sync. Group assignment is wrapped in Completables, so nothing is written until the
 * caller subscribes.
 */
package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import net.garvotia.data.database.table.EquipmentBookmarksTable;
import net.garvotia.data.database.table.EquipmentBookmarksView;
import net.garvotia.data.model.Bookmarks;
import net.garvotia.data.model.Equipment;
import net.garvotia.service.SyncService;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

public class EquipmentBookmarksDatabaseGateway extends AbstractDatabaseGateway<Equipment> {

    private static final String TAG = LogUtil.makeLogTag(EquipmentBookmarksDatabaseGateway.class);

    public EquipmentBookmarksDatabaseGateway() {
        super("");
        setProjection(EquipmentBookmarksView.PROJECTION);
    }

    public Single<List<Equipment>> getBookmarks() {
        return getList("equipmentBookmarksView");
    }

    /**
     * Maps the view's cursor through isNotEmpty on the computation scheduler, so the check runs
     * off the thread that produced the cursor.
     */
    public Single<Boolean> hasBookmarks() {
        final Single<Cursor> cursor = getCursor("equipmentBookmarksView");

        return cursor
                .observeOn(Schedulers.computation())
                .map(isNotEmpty());
    }

    /**
     * Links equipment to a group when subscribed. CONFLICT_IGNORE makes a repeated link a no-op.
     * Any exception is only logged, so the Completable still completes. In that case the
     * transaction ends without being marked successful, and its work is rolled back.
     */
    public Completable assignGroup(final Equipment equipment, final long groupId) {
        return Completable.fromAction(() -> {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues values = getBookmarkGroupContentValues(equipment, groupId);
            db.beginTransaction();
            try {
                db.insertWithOnConflict("equipmentBookmarkGroupLinks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                db.setTransactionSuccessful();
            } catch (final Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                db.endTransaction();
            }
        });
    }

    /**
     * Deletes only the link that matches the equipment id, type id and group id, so links to other
     * groups stay. As in assignGroup, failures are logged and the Completable still completes.
     */
    public Completable unassignGroup(final Equipment equipment, final long groupId) {
        return Completable.fromAction(() -> {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                final String where = "equipmentId=? AND typeId=? AND groupId=?";
                final String[] args = {
                        String.valueOf(equipment.getId()),
                        String.valueOf(equipment.getType().getId()),
                        String.valueOf(groupId)
                };
                db.delete("equipmentBookmarkGroupLinks", where, args);
                db.setTransactionSuccessful();
            } catch (final Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                db.endTransaction();
            }
        });
    }

    /**
     * Replaces all local bookmarks with the given list. Each bookmark is inserted inside one
     * transaction, and its group link is inserted too when groupId is set. Existing group links
     * are not cleared here, and conflicting rows are skipped through CONFLICT_IGNORE.
     */
    public void setBookmarks(final List<Bookmarks.EquipmentBookmark> bookmarks) {
        final SQLiteDatabase db = getWritableDatabase();
        // This delete runs before the transaction begins, so it is kept even if the inserts below
        // do not complete.
        db.delete("equipmentBookmarks", null, null);
        db.beginTransaction();

        for (final Bookmarks.EquipmentBookmark bookmark : bookmarks) {
            insertEquipmentBookmark(db, bookmark);
            if (bookmark.groupId != null) {
                insertEquipmentBookmarkGroup(db, bookmark);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Insert errors are caught per bookmark, so a failing row is logged and the loop in
     * setBookmarks carries on with the rest.
     */
    private void insertEquipmentBookmark(final SQLiteDatabase db, final Bookmarks.EquipmentBookmark bookmark) {
        try {
            final ContentValues values = getBookmarkContentValues(bookmark);
            db.insertWithOnConflict("equipmentBookmarks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (final SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void insertEquipmentBookmarkGroup(final SQLiteDatabase db, final Bookmarks.EquipmentBookmark bookmark) {
        try {
            final ContentValues values = getBookmarkGroupContentValues(bookmark);
            db.insertWithOnConflict("equipmentBookmarkGroupLinks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (final SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Inserts one bookmark row synchronously on the calling thread, then starts a sync write after
     * the transaction ends. SQLiteDatabase.insert reports failure through its return value rather
     * than throwing, so the sync still starts when the row was not written.
     */
    public void addBookmark(final Context context, final Equipment equipment) {
        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            final ContentValues values = getBookmarkContentValues(equipment);
            db.insert("equipmentBookmarks", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        SyncService.startWrite(context);
    }

    /**
     * A bookmark row is keyed by equipment id plus type id, with the name stored alongside. The
     * EquipmentBookmark overload below builds the same three columns from synced data.
     */
    private ContentValues getBookmarkContentValues(final Equipment equipment) {
        final ContentValues values = new ContentValues();
        values.put("equipmentId", equipment.getId());
        values.put("typeId", equipment.getType().getId());
        values.put("equipmentName", equipment.getName());
        return values;
    }

    private ContentValues getBookmarkGroupContentValues(final Bookmarks.EquipmentBookmark bookmark) {
        final ContentValues values = new ContentValues();
        values.put("equipmentId", bookmark.equipmentId);
        values.put("typeId", bookmark.typeId);
        values.put("groupId", bookmark.groupId);
        return values;
    }

    /**
     * Builds the group link row used by assignGroup. The EquipmentBookmark overload above builds
     * the same three columns for setBookmarks.
     */
    private ContentValues getBookmarkGroupContentValues(final Equipment equipment, final long groupId) {
        final ContentValues values = new ContentValues();
        values.put("equipmentId", equipment.getId());
        values.put("typeId", equipment.getType().getId());
        values.put("groupId", groupId);
        return values;
    }

    private ContentValues getBookmarkContentValues(final Bookmarks.EquipmentBookmark bookmark) {
        final ContentValues values = new ContentValues();
        values.put("equipmentId", bookmark.equipmentId);
        values.put("typeId", bookmark.typeId);
        values.put("equipmentName", bookmark.equipmentName);
        return values;
    }

    /**
     * Deletes the bookmark and every group link for this equipment id and type id. It runs without
     * a transaction and without starting a sync; the public methods reach it through
     * removeBookmarks.
     */
    private void removeBookmark(final Equipment equipment) {
        final SQLiteDatabase db = getWritableDatabase();

        db.delete("equipmentBookmarks", "equipmentId = ? AND typeId = ?",
                new String[]{String.valueOf(equipment.getId()), String.valueOf(equipment.getType().getId())});

        final String where = "equipmentId=? AND typeId=? ";
        final String[] args = {String.valueOf(equipment.getId()), String.valueOf(equipment.getType().getId())};
        db.delete("equipmentBookmarkGroupLinks", where, args);
    }

    public void removeBookmark(final Context context, final Equipment equipment) {
        removeBookmarks(context, Collections.singletonList(equipment));
    }

    /**
     * Deletes each item's bookmark on the computation scheduler and returns at once, before any
     * deletion has run. SyncService.startWrite fires once, in onComplete, after the last item. If
     * a deletion throws, onError logs it and no sync is started. An empty list completes at once
     * and still starts a sync.
     */
    public void removeBookmarks(final Context context, final List<Equipment> equipments) {
        Observable.fromIterable(equipments)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribeWith(new DisposableObserver<Equipment>() {
                    @Override
                    public void onNext(final Equipment equipment) {
                        removeBookmark(equipment);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        CrashlyticsUtils.logException(e);
                    }

                    @Override
                    public void onComplete() {
                        SyncService.startWrite(context);
                    }
                });
    }

    /**
     * Reads the current state on the io scheduler and flips it, emitting the new state. A
     * bookmarked item emits false after removeBookmark is called; any other item emits true after
     * addBookmark. Removal is asynchronous, so its rows may still exist when false is emitted.
     */
    public Single<Boolean> toggleBookmark(final Context context, final Equipment equipment) {
        return isBookmarked(equipment)
                .subscribeOn(Schedulers.io())
                .map(isBookmarked -> {
                    if (Boolean.TRUE.equals(isBookmarked)) {
                        removeBookmark(context, equipment);
                    } else {
                        addBookmark(context, equipment);
                    }
                    return !isBookmarked;
                });
    }

    /**
     * Counts the matching rows in equipmentBookmarks. Only a count of exactly one gives true, so
     * both zero and two rows read as not bookmarked.
     */
    public Single<Boolean> isBookmarked(final Equipment equipment) {
        return Single.fromCallable(() -> {
            final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("equipmentBookmarks");
            final Cursor cursor = qb.query(
                    getReadableDatabase(),
                    EquipmentBookmarksTable.PROJECTION,
                    "equipmentId = ? AND typeId = ?",
                    new String[]{String.valueOf(equipment.getId()),
                            String.valueOf(equipment.getType().getId())},
                    null,
                    null,
                    null);

            final boolean isBookmarked = cursor.getCount() == 1;
            cursor.close();
            return isBookmarked;
        });
    }

    /**
     * Maps one equipmentBookmarksView row by position, and index 3 is not read. Indexes 13 and 14
     * hold the group id and group order, read through getLong and getInt with a fallback of -1.
     */
    @Override
    public Equipment getSingleFromCursor(final Cursor cursor) {
        final Equipment equipment = new Equipment();
        equipment.setId(cursor.getLong(0));
        equipment.setType(cursor.getInt(1));
        equipment.setSubType(cursor.getInt(2));
        equipment.setName(cursor.getString(4));
        equipment.setNormalizedName(cursor.getString(5));
        equipment.setAddress(cursor.getString(6));
        equipment.setDetails(cursor.getString(7));
        equipment.setPhone(cursor.getString(8));
        equipment.setUrl(cursor.getString(9));
        equipment.setWeight(cursor.getFloat(10));
        equipment.setLatitude(cursor.getDouble(11));
        equipment.setLongitude(cursor.getDouble(12));
        equipment.setGroupId(getLong(cursor, 13, -1L));
        equipment.setGroupOrder(getInt(cursor, 14, -1));
        return equipment;
    }

}
