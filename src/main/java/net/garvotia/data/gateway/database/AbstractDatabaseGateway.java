/*
 * Base for SQLite gateways that map cursor rows to T through each subclass's getSingleFromCursor.
 * All subclasses share one static database that open(Context) must create before any read or
 * write, and that close() releases. Queries come from raw SQL, from SQL files in the subclass's
 * folder with text substitution and a shared cache, or from a table with the default projection.
 * The list, first and boolean mapping helpers close the cursor they consume. Date helpers convert
 * between Date and the text formats stored in the database.
 */
package net.garvotia.data.gateway.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.garvotia.data.database.CoreDatabase;
import net.garvotia.utils.LazyInitializer;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;
import net.garvotia.utils.QueryUtils;

public abstract class AbstractDatabaseGateway<T> {

    /**
     * Holds SQL text keyed by folder plus file name and is shared by every gateway instance and
     * subclass; entries are never removed, and access is guarded by synchronizing on the map
     * itself.
     */
    private static final ArrayMap<String, String> sQueryCache = new ArrayMap<>();
    private static final String TAG = LogUtil.makeLogTag(AbstractDatabaseGateway.class);

    /**
     * The single database connection shared by all gateways; it is null until open is called and
     * again after close.
     */
    private static CoreDatabase sDatabase;

    private final LazyInitializer<DateFormat> mDateFormat = new LazyInitializer<DateFormat>() {
        @Override
        protected DateFormat initialize() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
    };

    private final LazyInitializer<DateFormat> mDateTimeFormat = new LazyInitializer<DateFormat>() {
        @Override
        protected DateFormat initialize() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        }
    };

    private final LazyInitializer<DateFormat> mDateTimeFormatWithoutSec = new LazyInitializer<DateFormat>() {
        @Override
        protected DateFormat initialize() {
            // Seconds are written as the literal 00, so 14:35:42 becomes "14:35:00"; parsing uses
            // mDateTimeFormat, which keeps the real seconds.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.ENGLISH);
        }
    };

    private String mQueriesFolder;
    private String[] mDefaultProjection;

    public AbstractDatabaseGateway(String queriesFolder) {
        mQueriesFolder = queriesFolder;
    }

    /**
     * Repeated calls keep the first database, even when given another context.
     */
    public static synchronized void open(Context context) {
        if (sDatabase == null) {
            sDatabase = new CoreDatabase(context);
        }
    }

    /**
     * Calling this without an open database throws; afterwards, open may create a new connection.
     */
    public static synchronized void close() {
        if (sDatabase == null) {
            throw new IllegalStateException("You should call open(Context) first.");
        }

        sDatabase.close();
        sDatabase = null;
    }

    /**
     * The table-based queries use this projection; when it is left null, they return every column.
     */
    protected void setProjection(String[] projection) {
        mDefaultProjection = projection;
    }

    protected SQLiteDatabase getWritableDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("You should call open(Context) first.");
        }

        return sDatabase.getWritableDatabase();
    }

    protected SQLiteDatabase getReadableDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("You should call open(Context) first.");
        }

        return sDatabase.getReadableDatabase();
    }

    /**
     * The query is deferred and runs on whatever thread subscribes, and the caller owns the
     * returned cursor.
     */
    protected Single<Cursor> query(String query) {
        return Single.fromCallable(() -> queryAsync(query));
    }

    protected Cursor queryAsync(String query) {
        checkWorkerThread();

        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * The replacements are name/value pairs. Each name is used as a regular expression and each
     * value as a replacement string, so characters such as $ or \ are interpreted. An odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    protected Cursor queryAsync(String fileName, Object... replacements) {
        checkWorkerThread();

        String query = getQueryFromFile(fileName);
        for (int i = 0; i < replacements.length; i = i + 2) {
            String variable = String.valueOf(replacements[i]);
            String value = String.valueOf(replacements[i + 1]);
            query = query.replaceAll(variable, value);
        }

        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * With an empty folder the path becomes "/" plus the file name. Because loading happens inside
     * the lock, concurrent first requests for one file load it once.
     */
    protected String getQueryFromFile(String fileName) {
        final String filePath = mQueriesFolder + "/" + fileName;
        String query;

        synchronized (sQueryCache) {
            query = sQueryCache.get(filePath);
            if (query == null) {
                query = QueryUtils.loadQuery(filePath);
                sQueryCache.put(filePath, query);
            }
        }

        return query;
    }

    protected Single<Cursor> queryFile(final String fileName, final Object... replacements) {
        return Single.fromCallable(() -> getQueryFromFile(fileName))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .map(query -> {
                    for (int i = 0; i < replacements.length; i = i + 2) {
                        String variable = String.valueOf(replacements[i]);
                        String value = String.valueOf(replacements[i + 1]);
                        query = query.replaceAll(variable, value);
                    }
                    return query;
                })
                .flatMap(this::query);
    }

    /**
     * Runs the file's SQL text through execSQL when subscribed, on the subscriber's thread.
     */
    protected Completable executeFile(final String fileName) {
        return Completable.fromAction(() -> {
            String query = getQueryFromFile(fileName);
            getReadableDatabase().execSQL(query);
        });
    }

    /**
     * The cursor is mapped and closed on the computation scheduler.
     */
    protected Single<List<T>> getList(String table) {
        return getCursor(table).observeOn(Schedulers.computation()).map(list());
    }

    /**
     * The caller must close the returned cursor.
     */
    protected Single<Cursor> getCursor(final String table) {
        return Single.fromCallable(() -> {
            checkWorkerThread();

            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(table);
            return queryBuilder.query(getReadableDatabase(), mDefaultProjection, null, null, null, null, null);
        });
    }

    /**
     * The value is bound as a parameter, while the column name is concatenated into the selection.
     */
    protected Single<Cursor> getCursor(final String table, final String colName, final String id) {
        return Single.fromCallable(() -> {
            checkWorkerThread();

            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(table);
            return queryBuilder.query(getReadableDatabase(), mDefaultProjection, colName + " = ?", new String[] { id }, null, null, null);
        });
    }

    protected Single<T> getById(String table, long id) {
        return getByColumn(table, BaseColumns._ID, String.valueOf(id));
    }

    /**
     * Reads on io and delivers on the main thread. In RxJava 2 a null from fromCallable becomes a
     * NullPointerException error, so a missing row surfaces as an error.
     */
    protected Single<T> getByColumn(String table, String colName, String value) {
        return Single.fromCallable(() -> getByColumnAsync(table, colName, value))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    protected T getByColumnAsync(String table, String colName, String value) {
        checkWorkerThread();

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);

        Cursor cursor = queryBuilder.query(getReadableDatabase(), mDefaultProjection, colName + " = ?", new String[] { value }, null, null, null);
        T result = getFirstFromCursor(cursor);
        cursor.close();
        return result;
    }

    /**
     * Returns the default when the index is beyond the cursor's columns or the value is SQL NULL;
     * for example, index 5 on a three-column cursor yields the default.
     */
    protected long getLong(Cursor c, int index, long defaultValue) {
        return c.getColumnCount() > index && !c.isNull(index) ? c.getLong(index) : defaultValue;
    }

    protected int getInt(Cursor c, int index, int defaultValue) {
        return c.getColumnCount() > index && !c.isNull(index) ? c.getInt(index) : defaultValue;
    }

    protected Double getDouble(Cursor c, int index, Double defaultValue) {
        return c.getColumnCount() > index && !c.isNull(index) ? Double.valueOf(c.getDouble(index)) : defaultValue;
    }

    public Single<T> getSingleFromCursorAsync(final Cursor c) {
        return Single.fromCallable(() -> getSingleFromCursor(c));
    }

    /**
     * Maps the cursor's current row; it should read without moving the cursor, since the list
     * helpers control the position.
     */
    public abstract T getSingleFromCursor(Cursor cursor);

    /**
     * Iterates with moveToNext from the current position, so it reads every row only when the
     * cursor is still before its first row. It always closes the cursor.
     */
    public List<T> asList(Cursor c) {
        final List<T> list = new ArrayList<>();

        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                T result;

                result = getSingleFromCursor(c);
                list.add(result);
            }

        }
        c.close();

        return list;
    }

    /**
     * Rewinds to before the first row so that all rows are read, and leaves the cursor open for
     * further use.
     */
    public List<T> asListKeepOpen(Cursor c) {
        final List<T> list = new ArrayList<>();

        c.moveToPosition(-1);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                T result;

                result = getSingleFromCursor(c);
                list.add(result);
            }

        }

        return list;
    }

    /**
     * Returns null for an empty cursor; the cursor is closed in both cases.
     */
    public T getFirstFromCursor(Cursor c) {
        T result = null;

        if (c.getCount() > 0) {
            c.moveToFirst();
            result = getSingleFromCursor(c);
        }
        c.close();

        return result;
    }

    /**
     * An empty cursor gives an Optional holding null rather than null itself.
     */
    public Optional<T> getFirstOptionalFromCursor(Cursor c) {
        Optional<T> result;

        if (c.getCount() > 0) {
            c.moveToFirst();
            result = new Optional<>(getSingleFromCursor(c));
        }
        else {
            result = new Optional<>(null);
        }
        c.close();

        return result;
    }

    /**
     * The format objects are per instance and not thread-safe, so these methods synchronize on the
     * gateway.
     */
    protected synchronized String formatDate(final Date date) {
        return mDateFormat.get().format(date);
    }

    protected synchronized String formatDateTime(final Date dateTime) {
        return mDateTimeFormatWithoutSec.get().format(dateTime);
    }

    protected synchronized Date parseDate(final String date) {
        if (date == null) return null;

        try {
            return mDateFormat.get().parse(date);
        } catch (ParseException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Any parse failure is logged with the input and returns null instead of throwing.
     */
    protected synchronized Date parseDateTime(final String dateTime) {
        if (dateTime == null) return null;

        try {
            return mDateTimeFormat.get().parse(dateTime);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + " : " + dateTime);
            return null;
        }
    }

    /**
     * Map le curseur en un boolean.
     * Ferme le curseur après le mapping.
     */
    protected Function<Cursor, Boolean> isOne() {
        return (cursor) -> {
            checkWorkerThread();

            // Only exactly one row counts; zero or two rows give false.
            boolean result = cursor.getCount() == 1;
            cursor.close();
            return result;
        };
    }

    /**
     * Map le curseur en un boolean.
     * Ferme le curseur après le mapping.
     */
    protected Function<Cursor, Boolean> isNotEmpty() {
        return (cursor) -> {
            checkWorkerThread();

            boolean result = cursor.getCount() > 0;
            cursor.close();
            return result;
        };
    }

    /**
     * Map le curseur en liste d'objets.
     * Ferme le curseur après le mapping.
     */
    protected Function<Cursor, List<T>> list() {
        return (cursor) -> {
            checkWorkerThread();
            return asList(cursor);
        };
    }

    /**
     * Map le curseur en un objet.
     * Ferme le curseur après le mapping.
     */
    protected Function<Cursor, T> first() {
        return (cursor) -> {
            checkWorkerThread();
            return getFirstFromCursor(cursor);
        };
    }

    /**
     * Map le curseur en un objet.
     * Ferme le curseur après le mapping.
     */
    protected Function<Cursor, Optional<T>> firstOptional() {
        return (cursor) -> {
            checkWorkerThread();
            return getFirstOptionalFromCursor(cursor);
        };
    }

    /**
     * Only logs a warning and the current stack trace; execution continues on the main thread.
     */
    private void checkWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "⚠ Main thread!");
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                Log.w(TAG, stackTraceElement.toString());
            }
        }
    }
}
