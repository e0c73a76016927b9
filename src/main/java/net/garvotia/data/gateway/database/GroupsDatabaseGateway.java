/*
 * Keeps the groups table in line with Group objects and with bookmark group data. Reads return
 * groups ordered by groupOrder. insert, update and remove are Completables that do their writes in
 * a transaction on the io scheduler and report on the Android main thread. setGroups is
 * synchronous and replaces the whole table.
 */
package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import net.garvotia.data.model.Bookmarks;
import net.garvotia.data.model.Group;
import net.garvotia.utils.LogUtil;

public class GroupsDatabaseGateway extends AbstractDatabaseGateway<Group> {

    private static final String TAG = LogUtil.makeLogTag(GroupsDatabaseGateway.class);

    private static final String[] PROJECTION = new String[]{
            "_id",
            "groupName",
            "groupOrder",
            "groupVisibility"
    };

    public GroupsDatabaseGateway() {
        super("");
        setProjection(PROJECTION);
    }

    /**
     * list() runs on the computation scheduler and the finished list is delivered on the main
     * thread.
     */
    public Single<List<Group>> getGroups() {
        return getCursor()
                .observeOn(Schedulers.computation())
                .map(list())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Queries all rows of groups ordered by groupOrder on io and emits the cursor on the main
     * thread.
     */
    public Single<Cursor> getCursor() {
        return Single.fromCallable(() -> {
            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("groups");

            return builder.query(
                    getReadableDatabase(),
                    PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    "groupOrder");
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Replaces every group with the bookmark groups and keeps their ids. The delete runs before
     * the transaction. Each insert is guarded on its own, so a duplicate is ignored, a failing
     * insert is logged, and the rest are still committed.
     */
    public void setGroups(List<Bookmarks.GroupBookmark> groups) {
        final SQLiteDatabase db = getWritableDatabase();
        db.delete("groups", null, null);

        db.beginTransaction();
        for (Bookmarks.GroupBookmark group : groups) {
            try {
                db.insertWithOnConflict("groups", null, getContentValues(group), SQLiteDatabase.CONFLICT_IGNORE);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * getContentValues(Group) puts no _id, so the new row's id is whatever the table assigns, not
     * group.getId().
     */
    public Completable insert(Group group) {
        return Completable.create(e -> {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.insert("groups", null, getContentValues(group));
                db.setTransactionSuccessful();
            } catch (Exception e1) {
                e.onError(e1);
            } finally {
                db.endTransaction();
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * All updates share one transaction, so an exception in any of them rolls back the whole
     * batch; each row is matched on _id alone.
     */
    public Completable update(List<Group> groups) {
        return Completable.create(e -> {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Group group : groups) {
                    db.update(
                            "groups",
                            getContentValues(group),
                            "_id=?",
                            new String[]{
                                    String.valueOf(group.getId())
                            });
                }

                db.setTransactionSuccessful();
            } catch (Exception e1) {
                e.onError(e1);
            } finally {
                db.endTransaction();
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Completable update(Group group) {
        return Completable.create(e -> {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.update(
                        "groups",
                        getContentValues(group),
                        "_id=?",
                        new String[]{
                                String.valueOf(group.getId())
                        });

                db.setTransactionSuccessful();
            } catch (Exception e1) {
                e.onError(e1);
            } finally {
                db.endTransaction();
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Deletes only from groups; rows elsewhere that refer to a removed group are not touched here.
     */
    public Completable remove(List<Group> groups) {
        return Completable.create(e -> {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Group group : groups) {
                    db.delete("groups",
                            "_id=?",
                            new String[]{
                                    String.valueOf(group.getId())
                            });
                }
                db.setTransactionSuccessful();
            } catch (Exception e1) {
                e.onError(e1);
            } finally {
                db.endTransaction();
            }
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * No _id is put, so an update rewrites name, order and visibility while the row keeps the id
     * used in its where clause.
     */
    private ContentValues getContentValues(Group group) {
        ContentValues values = new ContentValues();
        values.put("groupName", group.getName());
        values.put("groupOrder", group.getOrder());
        values.put("groupVisibility", group.getVisibility());
        return values;
    }

    /**
     * Unlike the Group variant, this one includes _id, so ids from bookmark data are kept.
     */
    private ContentValues getContentValues(Bookmarks.GroupBookmark group) {
        ContentValues values = new ContentValues();
        values.put("_id", group.id);
        values.put("groupName", group.name);
        values.put("groupOrder", group.order);
        values.put("groupVisibility", group.visibility);
        return values;
    }

    /**
     * Indices follow PROJECTION: 0 is _id, 1 name, 2 order, 3 visibility.
     */
    @Override
    public Group getSingleFromCursor(Cursor c) {
        final Group group = new Group();

        group.setId(c.getLong(0));
        group.setName(c.getString(1));
        group.setOrder(c.getInt(2));
        group.setVisibility(c.getInt(3));

        return group;
    }
}
