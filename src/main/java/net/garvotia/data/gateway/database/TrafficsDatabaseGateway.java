/*
 * Reads and writes traffic records in the SQLite table traffics, together with their targets,
 * which are kept through a TrafficsTargetsDatabaseGateway. Each read method wraps a cursor or
 * query result in an RxJava Single, and most of them finish with mapTargets, which attaches each
 * traffic's targets with one lookup per traffic. getSingleFromCursor reads one row by column
 * position, and getContentValues writes the same columns back with matching encodings, so the two
 * must stay in step. insert and replace each run in one transaction that covers the traffic rows
 * and their target rows, and replace also keeps each traffic's read flag across a full rewrite of
 * the table.
 */
package net.garvotia.data.gateway.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvotia.data.model.Traffic;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

/**
 * Fonctions de persistence des trafics.
 */
public class TrafficsDatabaseGateway extends AbstractDatabaseGateway<Traffic> {

    private final static String TAG = LogUtil.makeLogTag(TrafficsDatabaseGateway.class);

    /**
     * Every write and mapTargets share this gateway; writes hand it the same database handle while
     * the transaction is open.
     */
    private TrafficsTargetsDatabaseGateway mTrafficsTargetsDatabaseGateway = new TrafficsTargetsDatabaseGateway();

    public TrafficsDatabaseGateway() {
        super("traffics");
    }

    /**
     * Récupère la date de dernière mise à jour des trafics.
     */
    public Single<java.util.Date> getUpdatedAt() {
        // The table name is a constant literal here; the single tablesUpdate row for traffics
        // holds the last refresh time as text for parseDateTime.
        final String sqlQuery = String.format("SELECT updatedAt FROM tablesUpdate WHERE tableName = '%s';", "traffics");
        return query(sqlQuery)
                .observeOn(Schedulers.computation())
                .map(cursor -> {
                    final java.util.Date update;
                    // With no row, Date(0), the epoch, is returned, so any real refresh date is
                    // later than it.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        update = parseDateTime(cursor.getString(0));
                    } else {
                        update = new java.util.Date(0);
                    }
                    cursor.close();

                    return update;
                });
    }

    /**
     * Récupère la liste de tous les trafics existants
     */
    public Single<List<Traffic>> getAll() {
        // getList builds the rows, then mapTargets fills targets on each traffic of that same
        // list.
        return getList("traffics")
                .map(mapTargets());
    }

    /**
     * Récupère la liste des trafics par type.
     *
     * @param trafficType Le type de trafic
     */
    public Single<List<Traffic>> getByType(Traffic.Type trafficType) {
        final String fileQuery;
        // Any type other than INSTANT, null included, selects the forecast query; calling equals
        // on the constant avoids a null dereference.
        if (Traffic.Type.INSTANT.equals(trafficType)) {
            fileQuery = "select_instants.sql";
        } else {
            fileQuery = "select_forecasts.sql";
        }

        return queryFile(fileQuery)
                .map(list())
                .map(mapTargets());
    }

    /**
     * Récupère la liste des trafics instantanés non lus pour les lignes indiquées.
     *
     * @param codeLigne Les lignes concernées
     */
    public Single<List<Traffic>> getUnreadInstantTraffics(String codeLigne) {
        // The value is passed for the plural @routeCodes placeholder, while the single-route
        // queries below use @routeCode.
        return queryFile("select_unread_instants.sql", "@routeCodes", codeLigne)
                .map(list())
                .map(mapTargets());
    }

    /**
     * Récupère la liste des trafics du jour pour les lignes indiquées.
     *
     * @param codeLigne Les lignes concernées
     */
    public Single<List<Traffic>> getDailyTraffic(String codeLigne) {
        return queryFile("select_daily_traffic.sql", "@routeCodes", codeLigne)
                .map(list())
                .map(mapTargets());
    }

    /**
     * Récupère la liste des trafics en cours, pour la ligne indiquée.
     *
     * @param codeLigne La ligne concernée
     */
    public Single<List<Traffic>> getByRouteAndOngoing(String codeLigne) {
        final String fileQuery = "select_by_route_and_ongoing.sql";
        return queryFile(fileQuery, "@routeCode", codeLigne)
                .map(list())
                .map(mapTargets());
    }

    /**
     * Récupère la liste des trafics pour la ligne indiquée.
     *
     * @param codeLigne La ligne concernée
     */
    public Single<List<Traffic>> getByRoute(String codeLigne) {
        final String fileQuery = "select_by_route.sql";
        return queryFile(fileQuery, "@routeCode", codeLigne)
                .map(list())
                .map(mapTargets());
    }

    /**
     * Récupère la liste des trafics prévisionnel pour la ligne indiquée.
     *
     * @param routeCode Le code de la ligne concernée.
     */
    public Single<List<Traffic>> getForecastByRoute(String routeCode) {
        return queryFile("select_forecasts_by_route.sql", "@routeCode", routeCode)
                .map(list())
                .map(mapTargets());
    }

    /**
     * Récupère la liste des lignes perturbées.
     */
    public Single<List<String>> getDisturbedRouteCodes() {
        return queryFile("select_disturbed_route_codes.sql")
                .map(cursor -> {
                    final List<String> list = new ArrayList<>();
                    // The cursor starts before the first row, so moveToNext visits every row, and
                    // each row's first column is taken as a route code.
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            list.add(cursor.getString(0));
                        }
                    }
                    cursor.close();
                    return list;
                });
    }

    /**
     * Indique si le trafic existe déjà.
     *
     * @param traffic Le trafic à vérifier
     */
    public Single<Boolean> contains(Traffic traffic) {
        // The id is bound as an argument, and the result is true when at least one row matches.
        final String sqlQuery = String.format("SELECT 1 FROM %s WHERE id = ?;", "traffics");
        // No scheduler is set, so the query runs on whichever thread subscribes.
        return Single.fromCallable(() -> getReadableDatabase().rawQuery(sqlQuery,
                new String[]{String.valueOf(traffic.id)}))
                .map(cursor -> {
                    final boolean result = cursor.getCount() > 0;
                    cursor.close();
                    return result;
                });
    }

    /**
     * Ajoute un trafic
     *
     * @param traffic Le trafic à ajouter.
     */
    public Completable insert(Traffic traffic) {
        return Completable.fromAction(() -> {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            // If either insert throws, the error is logged and reported, setTransactionSuccessful
            // is skipped, and endTransaction rolls back both the traffic and its targets; the
            // Completable itself still completes normally.
            try {
                insert(db, traffic);
                mTrafficsTargetsDatabaseGateway.insert(db, traffic.id, traffic.targets);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                CrashlyticsUtils.logException(e);
            } finally {
                db.endTransaction();
            }
        });
    }

    /**
     * Remplace la liste des trafics.
     */
    public Completable replace(final List<Traffic> traffics) {
        return Completable.fromAction(() -> {
            final SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Snapshots each existing id and its isRead before the tables are emptied; a
                // temporary table exists only on this connection.
                db.execSQL("CREATE TEMPORARY TABLE IF NOT EXISTS tmpTrafficsRead AS SELECT id, isRead FROM traffics;");
                // Target rows are cleared along with the traffics, so the new list brings all
                // targets afresh.
                db.delete(TrafficsTargetsDatabaseGateway.TABLE_NAME, null, null);
                db.delete("traffics", null, null);

                for (final Traffic traffic : traffics) {
                    insert(db, traffic);
                    mTrafficsTargetsDatabaseGateway.insert(db, traffic.id, traffic.targets);
                }

                // Restores old read flags by id; an id absent from the snapshot gets NULL from the
                // subquery. Example: old A(1), B(0), new list A and C, so A becomes 1 and C
                // becomes NULL.
                db.execSQL("UPDATE traffics SET isRead = (SELECT tmpTrafficsRead.isRead FROM tmpTrafficsRead WHERE tmpTrafficsRead.id = traffics.id);");
                // Dropping it makes the next call's CREATE IF NOT EXISTS take a fresh snapshot
                // instead of reusing this one.
                db.execSQL("DROP TABLE tmpTrafficsRead;");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                CrashlyticsUtils.logException(e);
            } finally {
                db.endTransaction();
            }
        });
    }

    private void insert(SQLiteDatabase db, Traffic traffic) {
        db.insert("traffics", null, getContentValues(traffic));
    }

    /**
     * Marque tous les trafics non lus comme étant lus.
     */
    public Completable markAllAsRead() {
        return executeFile("update_mark_all_as_read.sql");
    }

    /**
     * Columns are read in this order: id, title, message, type, dateStart, dateEnd, sourceCode,
     * sourceLabel, sourcePicture, userToken, isRead. Every query fed to it must select them that
     * way, and type must hold an enum constant name or valueOf throws.
     */
    @Override
    public Traffic getSingleFromCursor(Cursor cursor) {
        final Traffic traffic = new Traffic();
        int cursorIndex = 0;
        traffic.id = cursor.getString(cursorIndex++);
        traffic.title = cursor.getString(cursorIndex++);
        traffic.message = cursor.getString(cursorIndex++);
        traffic.type = Traffic.Type.valueOf(cursor.getString(cursorIndex++));
        traffic.dateStart = parseDateTime(cursor.getString(cursorIndex++));
        // A NULL dateEnd stays null rather than being parsed.
        if (cursor.isNull(cursorIndex)) {
            traffic.dateEnd = null;
        } else {
            traffic.dateEnd = parseDateTime(cursor.getString(cursorIndex));
        }
        // The index is advanced outside the branches, so both paths move to sourceCode.
        cursorIndex++;
        traffic.sourceCode = cursor.getString(cursorIndex++);
        traffic.sourceLabel = cursor.getString(cursorIndex++);
        traffic.sourcePicture = cursor.getString(cursorIndex++);
        traffic.userToken = cursor.getString(cursorIndex);
        // The post-increment inside isNull moves the index on to isRead while checking the
        // userToken column.
        if (cursor.isNull(cursorIndex++)) {
            traffic.userToken = null;
        }
        // isRead is stored as an integer; only 1 reads as true.
        traffic.isRead = cursor.getInt(cursorIndex++) == 1;

        return traffic;
    }

    /**
     * Builds the row written by insert; type is stored by enum name, dates as formatDateTime text,
     * and a null dateEnd as an explicit NULL.
     */
    private ContentValues getContentValues(final Traffic traffic) {
        final ContentValues values = new ContentValues();
        values.put("id", traffic.id);
        values.put("title", traffic.title);
        values.put("message", traffic.message);
        values.put("type", traffic.type.name());
        values.put("dateStart", formatDateTime(traffic.dateStart));
        if (traffic.dateEnd == null) {
            values.putNull("dateEnd");
        } else {
            values.put("dateEnd", formatDateTime(traffic.dateEnd));
        }
        values.put("sourceCode", traffic.sourceCode);
        values.put("sourceLabel", traffic.sourceLabel);
        values.put("sourcePicture", traffic.sourcePicture);
        values.put("userToken", traffic.userToken);
        // ContentValues stores a Boolean as integer 1 or 0, which getSingleFromCursor compares
        // with 1.
        values.put("isRead", traffic.isRead);

        return values;
    }

    /**
     * Runs one target query per traffic, fills targets in place and returns the same list
     * instance.
     */
    private Function<List<Traffic>, List<Traffic>> mapTargets() {
        return list -> {
            for (Traffic traffic : list) {
                traffic.targets = mTrafficsTargetsDatabaseGateway.getById(traffic.id);
            }
            return list;
        };
    }
}
