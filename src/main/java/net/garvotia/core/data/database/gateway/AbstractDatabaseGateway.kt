/*
 * Reads rows from a single shared SQLite database and maps each row to T through the subclass's
 * getSingleFromCursor. SQL comes from text files under queriesFolder, which are loaded once into a
 * process-wide cache with INCLUDE directives expanded and then have their @tokens replaced per
 * call, or it is built from a table and column with SQLiteQueryBuilder. Every access takes a query
 * slot on CoreDatabase.sQuerySetupLock and frees it in a finally block, while reopen takes the
 * setup side so the database is not swapped under a running query. open(Context) must run first,
 * or the database getters throw IllegalStateException. Cursor helpers close the cursor they
 * consume.
 */
package net.garvotia.core.data.database.gateway

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.os.Looper
import androidx.collection.ArrayMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import net.garvotia.core.data.database.CoreDatabase
import net.garvotia.core.data.database.QueryUtils
import net.garvotia.core.domain.CrashlyticsUtils
import timber.log.Timber

/**
 * Query file paths are built as queriesFolder, a slash, then the file name, so every gateway
 * instance reads its files from one folder.
 */
abstract class AbstractDatabaseGateway<out T>(
    private val queriesFolder: String? = null,
) {
    /**
     * Stays empty until a subclass calls setProjection, and is used as the column list by
     * getCursor and getByColumn.
     */
    private var defaultProjection: Array<String> = emptyArray()
    /**
     * SimpleDateFormat keeps mutable parse state, which is why every use below locks on the format
     * instance itself.
     */
    private val dateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    }
    private val dateTimeFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    }
    private val dateTimeFormatWithoutSec by lazy {
        // The 00 is literal text, so 14:37:52 is written as 14:37:00 and seconds are always
        // dropped when writing.
        SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.ENGLISH)
    }

    /**
     * Called with the cursor already on a row; any exception it throws is logged by the callers
     * and that row yields no value.
     */
    abstract fun getSingleFromCursor(cursor: Cursor): T

    protected fun setProjection(projection: Array<String>) {
        this.defaultProjection = projection
    }

    /**
     * Fails fast with IllegalStateException when open(Context) has not run or close() has cleared
     * the database.
     */
    private val writableDatabase: SQLiteDatabase
        get() {
            return (sDatabase
                ?: throw IllegalStateException("You must call open(Context) first.")).writableDatabase
        }

    private val readableDatabase: SQLiteDatabase
        get() {
            return (sDatabase
                ?: throw IllegalStateException("You must call open(Context) first.")).readableDatabase
        }

    /**
     * The block gets the database both as receiver and argument, and the query slot is released
     * even when the block throws.
     */
    protected fun <R> runWithWritableDatabase(block: SQLiteDatabase.(SQLiteDatabase) -> R): R =
        try {
            CoreDatabase.sQuerySetupLock.awaitSetupForQuery { writableDatabase }.let { block(it, it) }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }

    protected fun <R> runWithReadableDatabase(block: SQLiteDatabase.(SQLiteDatabase) -> R): R =
        try {
            CoreDatabase.sQuerySetupLock.awaitSetupForQuery { readableDatabase }.let { block(it, it) }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }

    /**
     * Permet de lire un fichier contenant la requête, de le formater puis de l'exécuter.
     */
    protected fun queryFile(queryFilename: String, vararg args: Any): Cursor {
        return query(formatQuery(queryFilename, *args))
    }

    protected fun queryList(queryFilename: String, vararg args: Any): List<T> {
        return queryList(formatQuery(queryFilename, *args))
    }

    protected fun queryCursor(queryFilename: String, vararg args: Any): Cursor {
        return queryRawCursor(formatQuery(queryFilename, *args))
    }

    /**
     * Reading count makes the lazy SQLite cursor run the query while the slot is still held; the
     * open cursor is returned and the caller must close it.
     */
    protected fun queryRawCursor(query: String): Cursor {
        checkWorkerThread()
        return try {
            CoreDatabase.sQuerySetupLock.awaitSetupForQuery { readableDatabase }.rawQuery(query, null).apply {
                // Exécute la requête avant de libérer le verrou.
                count
            }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }
    }

    /**
     * The cursor is mapped and closed by toList, so the caller receives only the list.
     */
    private fun queryList(query: String): List<T> {
        checkWorkerThread()
        val cursor = queryRawCursor(query)
        return cursor.toList()
    }

    /**
     * Returns every row of the table using the default projection; the cursor is closed by list.
     */
    protected fun queryTable(tableName: String): List<T> {
        val cursor = getCursor(tableName)
        return list(cursor)
    }

    protected fun query(query: String): Cursor {
        checkWorkerThread()
        return try {
            CoreDatabase.sQuerySetupLock.awaitSetupForQuery { readableDatabase }.rawQuery(query, null)
                .apply {
                    // Exécute la requête avant de libérer le verrou.
                    count
                }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }
    }

    /**
     * The slot stays held while the first row is mapped, and getFirstFromCursor closes the cursor.
     */
    protected fun queryFirst(queryFilename: String, vararg args: Any): T? {
        checkWorkerThread()
        val query = formatQuery(queryFilename, *args)
        return try {
            CoreDatabase.sQuerySetupLock.awaitSetupForQuery { readableDatabase }.rawQuery(query, null)
                .run { getFirstFromCursor(this) }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }
    }

    /**
     * The cache stores text that has already gone through process, so INCLUDE expansion happens
     * once per file, and a missing file ends in a NullPointerException from the non-null
     * assertion. process calls back into this method for included files while the cache monitor is
     * held; this works because JVM monitors are reentrant.
     */
    protected fun getQueryFromFile(queryFilename: String): String {
        val fileName = "$queriesFolder/$queryFilename"
        synchronized(sQueryCache) {
            var result: String? = sQueryCache[fileName]
            if (result == null) {
                result = QueryUtils.loadQuery(fileName)!!
                result = process(result)
                sQueryCache.put(fileName, result)
            }
            return result
        }
    }

    /**
     * Selects every row of the table with the default projection and no filter.
     */
    protected fun getCursor(tableName: String): Cursor {
        checkWorkerThread()
        return try {
            CoreDatabase.sQuerySetupLock.awaitSetupForQuery { readableDatabase }.let { database ->
                SQLiteQueryBuilder().let { queryBuilder ->
                    queryBuilder.tables = tableName
                    queryBuilder.query(
                        database,
                        defaultProjection, null,
                        null, null, null, null,
                    ).apply {
                        // Exécute la requête avant de libérer le verrou.
                        count
                    }
                }
            }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }
    }

    /**
     * The value is bound as a ? argument, while the column name is inserted into the selection
     * text as given.
     */
    protected fun getCursor(tableName: String, column: String, value: String): Cursor {
        checkWorkerThread()
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = tableName
        return try {
            queryBuilder.query(
                CoreDatabase.sQuerySetupLock.awaitSetupForQuery { readableDatabase },
                defaultProjection,
                "$column = ?",
                arrayOf(value),
                null, null, null
            )
                .apply {
                    // Exécute la requête avant de libérer le verrou.
                    count
                }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }
    }

    protected fun getByColumn(tableName: String, column: String, value: String): T? {
        return getByQuery(tableName, defaultProjection, "$column = ?", arrayOf(value))
    }

    /**
     * Returns null when no row matches or when mapping the first row fails.
     */
    protected fun getByQuery(tableName: String, projection: Array<String>, selection: String, args: Array<String>): T? {
        checkWorkerThread()
        return try {
            CoreDatabase.sQuerySetupLock.awaitSetupForQuery { readableDatabase }.let { database ->
                SQLiteQueryBuilder().let { queryBuilder ->
                    queryBuilder.tables = tableName
                    val cursor = queryBuilder.query(database, projection, selection, args, null, null, null)
                    val value = getFirstFromCursor(cursor)
                    cursor.close()
                    value
                }
            }
        } finally {
            CoreDatabase.sQuerySetupLock.releaseQuery()
        }
    }

    protected fun getById(tableName: String, id: Long): T? {
        return getByColumn(tableName, "_id", id.toString())
    }

    /**
     * Only the first row is read even when more match, and the cursor is closed on every path.
     */
    private fun getFirstFromCursor(cursor: Cursor): T? {
        var value: T? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()
            try {
                value = getSingleFromCursor(cursor)
            } catch (e: Throwable) {
                CrashlyticsUtils.logException(e)
            }
        }
        cursor.close()
        return value
    }

    protected fun list(cursor: Cursor): List<T> {
        checkWorkerThread()
        return cursor.toList()
    }

    fun Cursor.first(): T? {
        var value: T? = null
        if (count > 0) {
            moveToFirst()
            try {
                value = getSingleFromCursor(this)
            } catch (e: Throwable) {
                CrashlyticsUtils.logException(e)
            }
        }
        close()
        return value
    }

    /**
     * Rows whose mapping throws are logged and skipped, so the list can be shorter than count.
     */
    fun Cursor.toList(): List<T> {
        val result: MutableList<T> = ArrayList()
        if (count > 0) {
            moveToFirst()
            do {
                try {
                    result.add(getSingleFromCursor(this))
                } catch (e: Throwable) {
                    CrashlyticsUtils.logException(e)
                }
            } while (moveToNext())
        }
        close()
        return result
    }

    /**
     * True only for exactly one row; zero rows or two or more rows give false.
     */
    fun Cursor.isOne(): Boolean {
        checkWorkerThread()
        val isOne = (count == 1)
        close()
        return isOne
    }

    /**
     * Reads the first column of the first row as an integer, so a stored 1 gives true and any
     * other number gives false.
     */
    fun Cursor.isTrue(): Boolean {
        checkWorkerThread()
        moveToFirst()
        val isTrue = (getInt(0) == 1)
        close()
        return isTrue
    }

    @Synchronized
    protected fun Date.formatDate(): String {
        return synchronized(dateFormat) { dateFormat.format(this) }
    }

    @Synchronized
    protected fun Date.formatDateTime(): String {
        return synchronized(dateTimeFormatWithoutSec) { dateTimeFormatWithoutSec.format(this) }
    }

    @Synchronized
    protected fun Cursor.getDate(field: Int): Date? {
        return getDateTime(field, dateFormat)
    }

    @Synchronized
    protected fun Cursor.getDateTime(field: Int): Date? {
        return getDateTime(field, dateTimeFormat)
    }

    /**
     * Gives null when the index is past the last column, when the value is SQL NULL, or when
     * parsing fails, and a failure is only logged. DateFormat.parse stops after the matched
     * prefix, so reading a date-time text with the day-only format keeps the day and ignores the
     * time.
     */
    @Synchronized
    protected fun Cursor.getDateTime(field: Int, format: DateFormat): Date? {
        if (field >= columnCount || isNull(field)) {
            return null
        }

        val dateTime = getString(field)
        return try {
            synchronized(format) { format.parse(dateTime) }
        } catch (e: Exception) {
            Timber.e(e, "getDateTime " + e.message + " : " + dateTime)
            null
        }
    }

    /**
     * Accepts only day-format text, and null input gives null.
     */
    @Synchronized
    protected fun toDate(dateTime: String?): Date? {
        return if (dateTime == null) {
            null
        } else try {
            synchronized(dateFormat) { dateFormat.parse(dateTime) }
        } catch (e: ParseException) {
            // Si la date ne respecte pas le format indiqué.
            Timber.e("parseDate " + e.message)
            null
        }
    }

    /**
     * ContentValues has no member taking a Date, so this extension is used for Date values. The
     * inner call resolves to the String overload, storing text with seconds zeroed, or null.
     */
    @Synchronized
    protected fun ContentValues.put(key: String, date: Date?) {
        put(key, if (date != null) date.formatDateTime() else null)
    }

    /**
     * Permet de remplacer les occurrences de tokens dans la requête lue depuis un fichier.
     *
     * Exemple, avec un fichier "query.sql" contenant "SELECT * FROM @table@ WHERE champ = @value@" :
     *
     * formatQuery("query.sql", "@table@", "table1", "@value@", "10")
     *
     * Rendra "SELECT * FROM table1 WHERE champ = 10"
     *
     * @param queryFilename Le nom du fichier contenant la requête avec tokens à remplacer.
     * @param args Un tableau contenant les tokens et leurs valeurs associées. Doit avoir une taille paire.
     * @return La requête avec les tokens remplacés par les valeurs associées.
     */
    private fun formatQuery(queryFilename: String, vararg args: Any): String {
        var query = getQueryFromFile(queryFilename)

        for (i in args.indices step 2) {
            query = query.replace(args[i].toString(), args[i + 1].toString(), false)
        }

        return query
    }

    /**
     * Permet de générer la requête en incluant les fichiers de requêtes demandés
     * Exemple de demande d'inclusion:
     *
     * INCLUDE "queryFilename" paramFile="local_filename" limit="1" param2="value"
     *
     * @param query La requête.
     * @return La requête si aucune inclusion n'est nécessaire ou une requête 'compilée'
     */
    private fun process(query: String): String {
        if (!query.contains("INCLUDE")) {
            return query
        }

        var shift = 0
        val builder = StringBuilder(query)

        val methodPattern = Pattern.compile("INCLUDE\\s*\"([\\.\\w+]*)\"\\s*(.*)")
        val argPattern = Pattern.compile("(\\S*)=\"([^\"]*)\"")
        val matcher = methodPattern.matcher(query)

        // Matcher offsets point into the original text, but the builder changes length with each
        // replacement. shift keeps the difference, so a 30-character statement replaced by 100
        // characters moves every later match 70 characters further on.
        while (matcher.find()) {
            val fullIncludeStatement = matcher.group(0) ?: continue
            val filename = matcher.group(1) ?: continue
            val argsStatement = matcher.group(2) ?: continue

            var replacement = getQueryFromFile(filename)

            val argsMatcher = argPattern.matcher(argsStatement)
            while (argsMatcher.find()) {
                val key = argsMatcher.group(1)
                val value = argsMatcher.group(2) ?: continue

                replacement = replacement.replace("@$key", value, false)
            }

            builder.replace(
                matcher.start() + shift, matcher.end() + shift,
                replacement
            )
            shift += replacement.length - fullIncludeStatement.length
        }

        return builder.toString()
    }

    /**
     * Only logs a warning and the current stack on the main thread; the query still runs there.
     */
    private fun checkWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Timber.w("⚠ Main thread!")
            val stackTrace = Thread.currentThread().stackTrace
            for (element in stackTrace) {
                Timber.w(element.toString())
            }
        }
    }

    companion object {
        private const val MAX_LOG_LENGTH = 2000

        /**
         * One instance is shared by all gateway subclasses and guarded by the companion's
         * synchronized methods.
         */
        private var sDatabase: CoreDatabase? = null
        /**
         * Keyed by the folder-qualified file name and kept across close and reopen.
         */
        private val sQueryCache = ArrayMap<String, String>()

        /**
         * Calling it again while a database is already held does nothing.
         */
        @JvmStatic
        @Synchronized
        fun open(context: Context) {
            Timber.d("open")
            if (sDatabase == null) {
                sDatabase = CoreDatabase(context)
            }
        }

        @JvmStatic
        @Synchronized
        fun close() {
            Timber.d("close")
            FirebaseCrashlytics.getInstance().log("AbstractDatabaseGateway.close")
            if (sDatabase == null) {
                throw IllegalStateException("You should call open(Context) first.")
            } else {
                sDatabase!!.close()
                sDatabase = null
            }
        }

        @JvmStatic
        @Synchronized
        @Throws(InterruptedException::class)
        fun reopen(context: Context) {
            Timber.d("reopen")
            FirebaseCrashlytics.getInstance().log("AbstractDatabaseGateway.reopen")
            try {
                CoreDatabase.sQuerySetupLock.awaitQueryForSetup()
                close()
                open(context)
            } finally {
                CoreDatabase.sQuerySetupLock.releaseSetup()
            }
        }

        // Découpe les messages trop longs en plusieurs lignes de log.
        private fun v(s: String?) {
            // For a 4500-character message n is 2, giving the chunks 0 to 2000, 2000 to 4000 and
            // 4000 to 4500. A length that is an exact multiple of 2000 ends with one empty chunk,
            // and a null message throws.
            val n = s!!.length / MAX_LOG_LENGTH
            for (i in 0..n) {
                val start = i * MAX_LOG_LENGTH
                var end = (i + 1) * MAX_LOG_LENGTH
                end = if (end > s.length) s.length else end
                Timber.v(s.substring(start, end))
            }
        }
    }
}
