/*
 * Reads and writes app settings in the default SharedPreferences, mostly under keys resolved from
 * string resources through the Context. The typed getters and setters go through the private
 * generic get and set. These choose the storage type from the value's runtime class and store
 * enums by their name; get returns the given default when a key is absent. Sunrise and sunset are
 * stored as HH:mm text and placed on today's date when read. Widget update runs keep a short
 * history of millisecond timestamps as a string set.
 */
package net.garvotia.settings.data

import android.content.Context
import android.preference.PreferenceManager
import androidx.annotation.StringRes
import java.text.DateFormat
import java.text.Format
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import net.garvotia.R
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.itineraries.data.model.OptimizeType
import net.garvotia.itineraries.data.model.TransitMode
import net.garvotia.itineraries.data.model.TransitModes
import net.garvotia.settings.data.model.NightMode
import net.garvotia.settings.data.model.NotificationDisplayMode
import timber.log.Timber

object PrefUtils {

    /**
     * Uses a literal key rather than a string resource, the same literal that clearUserSettings
     * removes.
     */
    fun clearBookmarksAccount(context: Context?) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("pref_user_bookmarks_sync_account")
                .apply()
    }

    // Mode de thème
    fun getNightMode(context: Context): NightMode =
            NightMode.parse(
                    context,
                    get(context, R.string.settings_nightMode, context.getString(R.string.settings_theme_system))
            )

    fun setSunset(context: Context, sunset: Date) {
        set(context, R.string.settings_nightMode_auto_sunset, formatTime(sunset))
    }

    /**
     * Only the time of day is stored, so the result is today's date with the stored hour and
     * minute. For example, a stored "19:42" gives today at 19:42. It is null when the value is
     * unset or doesn't parse.
     */
    fun getSunset(context: Context): Date? = parseLocalTime(get(context, R.string.settings_nightMode_auto_sunset, null))?.let {
        CalendarUtils.mergeDateTime(CalendarUtils.today, it)
    }

    fun setSunrise(context: Context, sunrise: Date) {
        set(context, R.string.settings_nightMode_auto_sunrise, formatTime(sunrise))
    }

    fun getSunrise(context: Context): Date? = parseLocalTime(get(context, R.string.settings_nightMode_auto_sunrise, null))?.let {
        CalendarUtils.mergeDateTime(CalendarUtils.today, it)
    }

    /**
     * Walking is enabled in every case. With no saved set, bus, tram, ferry and rail are added.
     * Otherwise each saved name is looked up with valueOf, and unknown names are logged and
     * skipped, so an empty saved set gives walking only.
     */
    fun getItineraryTransitModes(context: Context): TransitModes {
        return get<Set<String>?>(context, R.string.settings_itinerary_transitModes, null)
                .let { set ->
                    TransitModes().apply {
                        enable(TransitMode.WALK)
                        if (set == null) {
                            enable(TransitMode.BUS)
                            enable(TransitMode.TRAM)
                            enable(TransitMode.FERRY)
                            enable(TransitMode.RAIL)
                        } else {
                            set.forEach {
                                try {
                                    enable(TransitMode.valueOf(it))
                                } catch (e: Exception) {
                                    Timber.e(e, "getItineraryTransitModes")
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Saves the enum names, which is the form valueOf in getItineraryTransitModes reads back.
     */
    fun setItineraryTransitModes(context: Context, transitModes: TransitModes) {
        set(context, R.string.settings_itinerary_transitModes, HashSet<String>().apply {
            transitModes.iterator().forEach {
                add(it.name)
            }
        })
    }

    fun getItineraryOptimizeType(context: Context): OptimizeType {
        // Because the default is an enum, get matches the stored string against OptimizeType
        // constant names instead of casting it.
        return get(context, R.string.settings_itinerary_optimizeType, OptimizeType.QUICK)
    }

    fun setItineraryOptimizeType(context: Context, type: OptimizeType?) {
        set(context, R.string.settings_itinerary_optimizeType, type)
    }

    fun isItineraryWheelchair(context: Context): Boolean {
        return get(context, R.string.settings_itinerary_wheelchair, false)
    }

    /**
     * A null result means nothing is saved. Passing null to the setter removes the key through
     * set.
     */
    fun getTrafficNotificationsRoutes(context: Context): Set<String>? = get(context, R.string.settings_trafficNotificationRoutes, null)
    fun setTrafficNotificationsRoutes(context: Context, routes: Set<String>?) = set(context, R.string.settings_trafficNotificationRoutes, routes)

    fun areTrafficNotificationsEnabled(context: Context): Boolean = get(context, R.string.settings_trafficNotifications, true)
    fun setTrafficNotificationsEnabled(context: Context, enabled: Boolean) = set(context, R.string.settings_trafficNotifications, enabled)

    fun isTrafficAutoSubscriptionEnabled(context: Context): Boolean = get(context, R.string.settings_trafficNotifications_autoSubscription, true)
    fun setTrafficAutoSubscriptionEnabled(context: Context, enabled: Boolean) = set(context, R.string.settings_trafficNotifications_autoSubscription, enabled)

    /**
     * Reads the same key with the same default as areTrafficNotificationsEnabled.
     */
    fun isTrafficEnabled(context: Context): Boolean = get(context, R.string.settings_trafficNotifications, true)

    fun isDailyTrafficEnabled(context: Context): Boolean = get(context, R.string.settings_dailyTraffic_enabled, true)
    fun setDailyTrafficEnabled(context: Context, enabled: Boolean) = set(context, R.string.settings_dailyTraffic_enabled, enabled)

    fun logDailyTrafficLastExecution(context: Context) {
        // Saved as formatted local-time text rather than epoch millis, so it can't be compared
        // numerically later.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
        set(context, R.string.settings_dailyTraffic_lastExecution, date)
    }

    fun getDailyTrafficLastExecution(context: Context): String? =
            get(context, R.string.settings_dailyTraffic_lastExecution, null)

    fun getDailyTrafficLastActivation(context: Context): String? =
            get(context, R.string.settings_dailyTraffic_lastActivation, null)

    fun isRealtimeScheduleEnabled(context: Context): Boolean = get(context, R.string.settings_schedules_realtime, true)

    fun getTrafficNotificationDisplayMode(context: Context): NotificationDisplayMode =
            get(context, R.string.settings_trafficNotifications_display, NotificationDisplayMode.ALWAYS)

    fun setTrafficNotificationDisplayMode(context: Context, displayMode: NotificationDisplayMode) =
            set(context, R.string.settings_trafficNotifications_display, displayMode)

    /**
     * Removes only the traffic notification keys and the bookmarks sync account; every other
     * setting stays.
     */
    fun clearUserSettings(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(context.getString(R.string.settings_trafficNotifications))
                .remove(context.getString(R.string.settings_trafficNotificationRoutes))
                .remove("pref_user_bookmarks_sync_account")
                .apply()
    }

    fun logWidgetNextExecution(context: Context, time: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(context.getString(R.string.settings_widgetUpdate_nextExecution), time)
                .apply()
    }

    /**
     * Falls back to 0 when nothing was logged, which formats as the epoch instant in the device
     * time zone.
     */
    fun getWidgetNextExecution(context: Context): String {
        val time: Long = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.settings_widgetUpdate_nextExecution), 0)

        return SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(Date(time))
    }

    /**
     * Keeps at most the 20 largest earlier entries plus the new one, so the history holds up to 21
     * timestamps. For example, 25 stored entries become the top 20 plus now, giving 21. The sort
     * compares strings, which matches numeric order only while all timestamps have the same number
     * of digits.
     */
    fun logWidgetLastExecution(context: Context) {
        val timeHistory = get(context, R.string.settings_widgetUpdate_history, HashSet<String>())
        val timeList = ArrayList(timeHistory
                .sortedDescending()
                .subList(0, timeHistory.size.coerceAtMost(20)))

        // The position is lost once the list becomes a HashSet, so readers must sort again, as
        // getWidgetLastExecution does.
        timeList.add(0, System.currentTimeMillis().toString())

        set(context, R.string.settings_widgetUpdate_history, HashSet<String>(timeList))
    }

    /**
     * Returns the entries newest first, each formatted as HH:mm:ss. toLong throws
     * NumberFormatException on an entry that isn't numeric.
     */
    fun getWidgetLastExecution(context: Context): Collection<String> {
        val historySet = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(
                        context.getString(R.string.settings_widgetUpdate_history),
                        HashSet<String>()
                )
        val historyList: MutableList<String> = ArrayList<String>(historySet)
        Collections.sort(historyList, Collections.reverseOrder())
        val dateFormat: Format = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        return historyList.map {
            dateFormat.format(it.toLong())
        }
    }

    // Générique

    private operator fun <T : Any?> get(context: Context, @StringRes resId: Int, defaultValue: T): T {
        // Reads through prefs.all so that a value of any stored type comes back; a missing key
        // leaves defaultValue. With an enum default, the stored text is matched against the
        // constant names of the default's class. For example, a stored "ALWAYS" with default
        // NotificationDisplayMode.ALWAYS gives that constant. If no name matches, first throws,
        // the error is caught and the default is kept. Any other value is cast without a check, so
        // a type mismatch shows up as a ClassCastException at the caller.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val key = context.getString(resId)

        var result = defaultValue

        prefs.all[key]?.let { value ->
            when (result) {
                is Enum<*> -> {
                    try {
                        result = result.javaClass.enumConstants.first { it.name == value.toString() }
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                    }
                }
                else -> {
                    result = value as T
                }
            }
        }

        return result
    }

    /**
     * Picks the typed put from the runtime type of value. Putting a null string removes the key,
     * and a type not listed writes nothing, though the editor is still applied. A Set is assumed
     * to hold only strings. apply writes asynchronously, while commit blocks and reports success.
     */
    private fun <T : Any?> set(context: Context, @StringRes resId: Int, value: T, commit: Boolean = false) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val key = context.getString(resId)
        val editor = prefs.edit()

        when (value) {
            null -> editor.putString(key, null)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
            is Enum<*> -> editor.putString(key, (value as Enum<*>).name)
        }

        if (commit) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    // Outils

    private fun formatTime(date: Date): String = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(date)
    /**
     * Returns null both for a null input and for text that doesn't parse as HH:mm, so callers
     * treat a malformed value the same as an unset one.
     */
    private fun parseLocalTime(value: String?): Date? = value?.let {
        val dateFormat: DateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        try {
            dateFormat.parse(it)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }

}
