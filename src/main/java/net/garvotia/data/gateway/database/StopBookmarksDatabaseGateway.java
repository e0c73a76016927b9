/*
 * Manages stop bookmarks: it reads them through the stopBookmarksView projection, adds and removes
 * rows in stopBookmarks, replaces the whole set from a synced Bookmarks list, and links bookmarks
 * to groups in stopBookmarkGroupLinks. After add, remove, toggle and bulk replace, the route codes
 * of the remaining bookmarks are copied into the traffic-notification preference when
 * auto-subscription is enabled. Add and remove also start a SyncService write. Reads return
 * Singles; removals run on the computation scheduler without returning anything; setBookmarks,
 * assignGroup and unassignGroup block the caller. One builder is shared by every mapped row, which
 * is why getSingleFromCursor is synchronized.
 */
package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garvotia.data.database.table.StopBookmarksView;
import net.garvotia.data.model.Bookmarks;
import net.garvotia.data.model.Stop;
import net.garvotia.data.model.StopBookmark;
import net.garvotia.service.SyncService;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;
import net.garvotia.utils.PrefUtils;

public class StopBookmarksDatabaseGateway extends AbstractDatabaseGateway<StopBookmark> {

    private static final String TAG = LogUtil.makeLogTag(StopBookmarksDatabaseGateway.class);

    private final StopBookmark.Builder mBuilder = new StopBookmark.Builder();

    public StopBookmarksDatabaseGateway() {
        super("stops");
        // The view's column order is what getSingleFromCursor and getBookmarksRouteCodes read by
        // index, so both depend on this projection.
        setProjection(StopBookmarksView.PROJECTION);
    }

    public Single<Cursor> getCursor() {
        // The cursor is produced on the io scheduler and delivered on the main thread; the
        // subscriber owns it and has to close it.
        return getCursor("stopBookmarksView")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<List<StopBookmark>> getBookmarks() {
        return getList("stopBookmarksView");
    }

    private Single<StopBookmark> getBookmark(final long bookmarkId) {
        return getById("stopBookmarksView", bookmarkId);
    }

    public Single<Boolean> hasBookmarks() {
        // Moves off the main thread that getCursor delivers on before checking the cursor for
        // rows.
        return getCursor()
                .observeOn(Schedulers.computation())
                .map(isNotEmpty());
    }

    public Single<Boolean> isBookmarked(final Stop stop) {
        return queryFile("select_stop_is_bookmarked.sql",
                "@routeId", stop.getRouteId(),
                "@directionCode", stop.getDirectionCode(),
                "@stopId", stop.getStopId())
                .observeOn(Schedulers.computation())
                .map(isOne());
    }

    public Single<Set<String>> getBookmarksRouteCodes() {
        // Column 8 holds the route code in the view projection; the set collapses bookmarks on the
        // same route into one entry. An empty cursor yields an empty set, and the cursor is closed
        // either way.
        return getCursor().map(cursor -> {
            final Set<String> result = new HashSet<>();

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(8));
                }
            }

            cursor.close();
            return result;
        });
    }

    /**
     * Toggle the bookmark.
     *
     * @return the Stop bookmarked, an empty Optional if the bookmark was removed.
     */
    public Single<Optional<StopBookmark>> toggleBookmark(final Context context, final Stop stop) {
        // When the stop is already bookmarked, removal is started on the computation scheduler and
        // the empty Optional is emitted without waiting for the delete. Otherwise the result of
        // addBookmark is passed on. Subscriptions are reassigned after either branch succeeds.
        return isBookmarked(stop)
                .flatMap(isBookmarked -> {
                    if (isBookmarked) {
                        removeBookmark(context, stop);
                        return Single.just(new Optional<>(null));
                    } else {
                        return addBookmark(context, stop);
                    }
                }).doOnSuccess(bookmark -> assignTrafficSubscriptions(context));
    }

    public void setBookmarks(final Context context, final List<Bookmarks.StopBookmark> stopBookmarks) {
        // Runs synchronously on the caller's thread. Bookmarks missing any code are logged and
        // skipped; exceptions are logged and swallowed, leaving the transaction unmarked so
        // endTransaction rolls it back. Traffic subscriptions are reassigned even after a failure.
        final SQLiteDatabase database = getWritableDatabase();
        // The delete runs inside the transaction, so it is rolled back with the inserts on failure.
        database.beginTransaction();
        try {
            database.delete("stopBookmarks", null, null);

            for (final Bookmarks.StopBookmark stopBookmark : stopBookmarks) {
                if (isValid(stopBookmark)) {
                    insertStop(database, stopBookmark);

                    // A null or -1 group id means the bookmark belongs to no group, which matches
                    // the -1 fallback that getSingleFromCursor uses for column 17.
                    if (stopBookmark.groupId != null && stopBookmark.groupId != -1L) {
                        insertStopGroup(context, database, stopBookmark);
                    }
                } else {
                    Log.w(TAG, "Bookmark not valid : " + stopBookmark);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            database.endTransaction();
        }

        assignTrafficSubscriptions(context);
    }

    private void insertStop(final SQLiteDatabase database, final Bookmarks.StopBookmark item) {
        // The numeric id is spliced in as plain text, while the three codes go through
        // bindTextValues, which escapes them. isValid has already guaranteed that none of the
        // three codes is null.
        final String queryInsert = bindTextValues(getQueryFromFile("insert_stop_bookmarks.sql")
                        .replace("@id", String.valueOf(item.id)),
                new String[]{"@routeCode", "@directionCode", "@stopCode"},
                new String[]{item.routeCode, item.directionCode, item.stopCode});
        // A failing insert is caught here, so the surrounding transaction goes on with the other
        // bookmarks and can still commit.
        try {
            database.execSQL(queryInsert, new Object[0]);
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static String bindTextValues(final String query, final String[] names, final String[] values) {
        final StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < query.length()) {
            boolean matched = false;
            for (int n = 0; n < names.length && !matched; n++) {
                final String quoted = "'" + names[n] + "'";
                final String token = query.startsWith(quoted, i) ? quoted
                        : (query.startsWith(names[n], i) ? names[n] : null);
                if (token != null) {
                    builder.append(DatabaseUtils.sqlEscapeString(values[n]));
                    i += token.length();
                    matched = true;
                }
            }
            if (!matched) {
                builder.append(query.charAt(i));
                i++;
            }
        }
        return builder.toString();
    }

    private void insertStopGroup(final Context context, final SQLiteDatabase database, final Bookmarks.StopBookmark item) {
        // Both ids are numbers and are spliced into the SQL as plain text; as in insertStop, a
        // failure is logged so the transaction continues.
        final String queryInsertGroup = getQueryFromFile("insert_stop_group_bookmarks.sql")
                .replace("@bookmarkId", String.valueOf(item.id))
                .replace("@groupId", String.valueOf(item.groupId));
        try {
            database.execSQL(queryInsertGroup, new Object[0]);
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private boolean isValid(final Bookmarks.StopBookmark item) {
        // Only the three codes are checked; the id and group id are used as given.
        return item.routeCode != null && item.directionCode != null && item.stopCode != null;
    }

    private Single<Optional<StopBookmark>> addBookmark(final Context context, final Stop stop) {
        return Single.fromCallable(() -> {
            long bookmarkId;

            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                final ContentValues values = getContentValues(stop);
                // SQLiteDatabase.insert returns -1 instead of throwing on a failed row, and the
                // flatMap below turns that into an empty Optional.
                bookmarkId = database.insert("stopBookmarks", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            return bookmarkId;
        }).flatMap(bookmarkId -> {
            if (bookmarkId == -1L) {
                return Single.just(new Optional<>(null));
            } else {
                // Reloads the new row through the view so the returned bookmark carries its route
                // and stop details; a SyncService write starts after success, whether the Optional
                // is empty or not.
                return getBookmark(bookmarkId)
                        .map(Optional::new);
            }
        }).doOnSuccess(optional -> SyncService.startWrite(context));
    }

    public void removeBookmark(final Context context, final Stop stop) {
        removeBookmarks(context, Collections.singletonList(stop));
    }

    public void removeBookmarks(final Context context, final List<Stop> bookmarks) {
        // Returns at once; each stop is deleted on the computation scheduler. Subscriptions are
        // reassigned and a sync write starts only once every delete is done, while an error logs
        // the exception and skips both.
        Observable.fromIterable(bookmarks)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribe(new DefaultObserver<Stop>() {
                    @Override
                    public void onNext(final Stop stop) {
                        removeBookmark(stop);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        CrashlyticsUtils.logException(e);
                    }

                    @Override
                    public void onComplete() {
                        assignTrafficSubscriptions(context);
                        SyncService.startWrite(context);
                    }
                });
    }

    private void removeBookmark(final Stop stop) {
        // A StopBookmark already carries its row id, so it is deleted by _id; a plain Stop is
        // matched on its route id, direction code and stop id instead.
        if (stop instanceof StopBookmark) {
            removeBookmark(((StopBookmark) stop).getBookmarkId());
        } else {
            removeBookmark(stop.getRouteId(), stop.getDirectionCode(), stop.getStopId());
        }
    }

    private void removeBookmark(final long bookmarkId) {
        final SQLiteDatabase database = getWritableDatabase();
        database.delete("stopBookmarks",
                String.format("%s = ?", "_id"),
                new String[]{String.valueOf(bookmarkId)});
    }

    private void removeBookmark(final long routeId, final String directionCode, final long stopId) {
        final SQLiteDatabase database = getWritableDatabase();
        database.delete("stopBookmarks",
                String.format("%s = ? AND %s = ? AND %s = ?", "routeId", "directionCode", "stopId"),
                new String[]{
                        String.valueOf(routeId),
                        directionCode,
                        String.valueOf(stopId)});
    }

    private void assignTrafficSubscriptions(final Context context) {
        // Does nothing unless the auto-subscription preference is on; otherwise it stores the
        // current set of bookmarked route codes in preferences on the io scheduler and only logs
        // errors.
        if (!PrefUtils.isTrafficAutoSubscriptionEnabled(context)) {
            return;
        }

        getBookmarksRouteCodes()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .subscribeWith(new SingleObserver<Set<String>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {
                    }

                    @Override
                    public void onSuccess(final Set<String> routeCodes) {
                        PrefUtils.setTrafficNotificationsRoutes(context, routeCodes);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    public void assignGroup(final StopBookmark bookmark, final long groupId) {
        final SQLiteDatabase database = getWritableDatabase();

        final ContentValues values = getGroupLinkContentValues(bookmark, groupId);

        database.beginTransaction();
        try {
            // With CONFLICT_IGNORE, assigning a pair that is already linked is skipped without an
            // error, as far as the table's constraints reject duplicates.
            database.insertWithOnConflict("stopBookmarkGroupLinks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            database.endTransaction();
        }
    }

    public void unassignGroup(final StopBookmark bookmark, final long groupId) {
        final SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            // Errors are logged and swallowed, and the transaction is then rolled back, so the
            // caller is not told of a failure.
            database.delete("stopBookmarkGroupLinks", "bookmarkId=? AND groupId=?", new String[]{String.valueOf(bookmark.getBookmarkableId()), String.valueOf(groupId)});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            database.endTransaction();
        }

    }

    private ContentValues getContentValues(final Stop bookmark) {
        final ContentValues values = new ContentValues();
        values.put("routeId", bookmark.getRouteId());
        values.put("directionCode", bookmark.getDirectionCode());
        values.put("stopId", bookmark.getStopId());
        return values;
    }

    private ContentValues getGroupLinkContentValues(final StopBookmark bookmark, final long groupId) {
        final ContentValues values = new ContentValues();
        values.put("bookmarkId", bookmark.getBookmarkId());
        values.put("groupId", groupId);
        return values;
    }

    @Override
    public synchronized StopBookmark getSingleFromCursor(final Cursor cursor) {
        mBuilder.setStopId(cursor.getLong(1));
        mBuilder.setEquipmentId(cursor.getLong(5));
        mBuilder.setStopCode(cursor.getString(2));
        mBuilder.setLatitude(cursor.getFloat(3));
        mBuilder.setLongitude(cursor.getFloat(4));
        mBuilder.setStopCode(cursor.getString(2));
        mBuilder.setName(cursor.getString(6));
        mBuilder.setRouteId(cursor.getLong(7));
        mBuilder.setRouteCode(cursor.getString(8));
        mBuilder.setRouteLetter(cursor.getString(9));
        mBuilder.setRouteDecoration(cursor.getInt(10));
        mBuilder.setBackColor(cursor.getInt(11));
        mBuilder.setFrontColor(cursor.getInt(12));
        mBuilder.setDirectionName(cursor.getString(15));
        mBuilder.setDirectionCode(cursor.getString(16));
        mBuilder.setRouteType(cursor.getInt(13));
        mBuilder.setRouteOrderWeight(cursor.getInt(14));
        mBuilder.setBookmarkId(cursor.getLong(0));
        mBuilder.setGroupId(getLong(cursor, 17, -1L));
        mBuilder.setGroupOrder(getInt(cursor, 18, -1));
        return mBuilder.build();
    }
}
