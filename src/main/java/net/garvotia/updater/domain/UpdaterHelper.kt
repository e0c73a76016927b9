/*
 * Caches the result of a remote database-version check in the "updater" preferences and decides
 * when the next check is due. updateLastCheck saves the DatabaseVersion fields together with a
 * formatted timestamp. needCheck compares that timestamp with the current time.
 * getLastDatabaseVersionAvailable rebuilds a DatabaseVersion from the stored fields, using
 * defaults where none are stored. reset removes only the timestamp, so the next needCheck returns
 * true while the cached version stays.
 */
package net.garvotia.updater.domain

import android.content.Context
import android.content.SharedPreferences
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.garvotia.updater.data.model.DatabaseVersion
import timber.log.Timber

class UpdaterHelper(context: Context) {

    companion object {
        private const val PREFS_NAME = "updater"
        private const val PREF_DATE = "date"
        private const val PREF_REMOTE_VERSION = "remoteVersion"
        private const val PREF_REMOTE_MODE = "remoteMode"
        private const val PREF_REMOTE_URL = "remoteUrl"
        private const val PREF_REMOTE_SIZE = "remoteSize"

        /**
         * Counts whole hours, truncated, so 23 h 59 min gives 23; the result is negative if end is
         * before start.
         */
        fun getHoursBetween(start: Date, end: Date) =
            TimeUnit.MILLISECONDS.toHours(
                end.time - start.time
            )
    }

    /**
     * Locale.ENGLISH keeps the digits independent of the device locale; format and parse must
     * share this pattern for stored dates to read back.
     */
    private val dateTimeFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun reset() {
        sharedPreferences.edit()
            .remove(PREF_DATE)
            .apply()
    }

    fun needCheck(): Boolean {
        // Remote mode is written only by updateLastCheck, so if it is missing no check has been
        // saved and a check is needed.
        sharedPreferences.getString(PREF_REMOTE_MODE, null)
            ?: return true

        val now = Date()
        val lastCheckDate = getLastCheckDate()
        val hoursBetween = getHoursBetween(lastCheckDate, now)
        // Because hours are truncated, 24 h 59 min gives 24 and returns false; at least 25 full
        // hours must pass.
        val needCheck = hoursBetween > 24

        Timber.d("needCheck : $needCheck ($hoursBetween h)")
        return needCheck
    }

    fun getLastCheckDate(): Date {
        return sharedPreferences.getString(PREF_DATE, null)
            ?.let {
                // Text that cannot be parsed falls back to the epoch, the same as a missing date.
                try {
                    dateTimeFormat.parse(it)
                } catch (e: ParseException) {
                    // wrong date format
                    null
                }
            }
            ?: Date(0) // init
    }

    /**
     * With nothing stored, this returns version "0.0", mode "lite", an empty url and size 0.
     */
    fun getLastDatabaseVersionAvailable() = DatabaseVersion(
        version = sharedPreferences.getString(PREF_REMOTE_VERSION, "0.0")!!,
        mode = sharedPreferences.getString(PREF_REMOTE_MODE, "lite")!!,
        url = sharedPreferences.getString(PREF_REMOTE_URL, "")!!,
        size = sharedPreferences.getLong(PREF_REMOTE_SIZE, 0)
    )

    fun updateLastCheck(databaseVersion: DatabaseVersion) {
        // Uses the same pattern that getLastCheckDate parses.
        val now = dateTimeFormat.format(Date())

        // One edit writes the timestamp and every version field together.
        sharedPreferences.edit()
            .putString(PREF_DATE, now)
            .putString(PREF_REMOTE_VERSION, databaseVersion.version)
            .putString(PREF_REMOTE_MODE, databaseVersion.mode)
            .putString(PREF_REMOTE_URL, databaseVersion.url)
            .putLong(PREF_REMOTE_SIZE, databaseVersion.size)
            .apply()
    }
}
