/*
 * Binds stop bookmarks into the shared row holder, showing a route badge, a name, a direction and
 * up to two upcoming departures. Schedules come in two sets, theoretical ones through setSchedules
 * and realtime ones through setRealtimeSchedules, and each set is grouped by schedule key.
 * findSchedule prefers the realtime list unless its first entry has passed. bindSchedules then
 * picks a display from the minutes left before the first departure: a no-service marker at a day
 * or more, a clock time at an hour or more, and otherwise a countdown for one or two departures.
 * Setters only change state, and rows update when bindView runs again.
 */
package net.garvotia.bookmarks.ui

import android.content.Context
import android.view.View
import androidx.collection.ArrayMap
import java.text.DateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import net.garvotia.R
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.core.domain.FormatUtils
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.schedules.ui.ScheduleView
import net.garvotia.stops.data.model.Stop

class StopBookmarkableAdapter(context: Context) : BookmarksArrayAdapter.BookmarkableAdapter<StopBookmark> {

    /**
     * The time format follows the device's 12- or 24-hour setting.
     */
    private val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)

    /**
     * Maps each schedule key to its schedules, in the order they were given to setSchedules.
     */
    val schedules: ArrayMap<String, MutableList<Schedule>> = ArrayMap()

    private val stopIdError = mutableListOf<Long>()
    private val disturbedRouteCodes = mutableSetOf<String>()
    private var hideDetails = false
    private val realtimeSchedules = ArrayMap<String, MutableList<Schedule>>()
    /**
     * -1 means no stop is marked as loading.
     */
    private var stopIdLoading = -1L

    fun setStopIdLoading(stopIdLoading: Long) {
        this.stopIdLoading = stopIdLoading
    }

    fun markLoadingError(stopId: Long) {
        // This is a list, so marking the same id twice stores it twice, and each
        // removeLoadingError call removes only one occurrence.
        stopIdError += stopId
        if (stopIdLoading == stopId) {
            stopIdLoading = -1
        }
    }

    fun removeLoadingError(stopId: Long) {
        stopIdError -= stopId
        if (stopIdLoading == stopId) {
            stopIdLoading = -1
        }
    }

    fun setDisturbedRouteCodes(routeCodes: List<String>) {
        disturbedRouteCodes.clear()
        disturbedRouteCodes.addAll(routeCodes)
    }

    fun setHideDetails(hideDetails: Boolean) {
        this.hideDetails = hideDetails
    }

    fun setSchedules(schedules: List<Schedule>) {
        this.schedules.clear()

        for (schedule in schedules) {
            val key = schedule.key
            // Schedules that share a key are appended to one list; for example, three entries with
            // key A and one with key B give two groups.
            this.schedules.getOrPut(key) { mutableListOf() }.add(schedule)
        }
    }

    fun setRealtimeSchedules(realtimeSchedules: List<Schedule>?) {
        this.realtimeSchedules.clear()

        // Null clears the realtime data, with the same result as an empty list.
        if (realtimeSchedules == null) {
            return
        }

        for (schedule in realtimeSchedules) {
            val key = schedule.key
            val currentScheduleList = this.realtimeSchedules[key] ?: mutableListOf()
            currentScheduleList += schedule
            this.realtimeSchedules[key] = currentScheduleList
        }
    }

    fun findSchedule(item: Stop): List<Schedule>? {
        return realtimeSchedules[item.scheduleKey]?.let {
            // The realtime list is used only when it is non-empty and its first entry has not
            // passed. Otherwise the theoretical list for the same key is returned, and if neither
            // list exists the result is null.
            if (it.isNullOrEmpty() || it[0].isPassed()) schedules[item.scheduleKey] else it
        } ?: schedules[item.scheduleKey]
    }

    override fun getGroupId(item: StopBookmark) = item.bookmarkableGroupId

    override fun bindView(context: Context, holder: BookmarksArrayAdapter.ViewHolder, item: StopBookmark) {
        holder.itemRoute.setRoute(item.backColor, item.routeLetter, item.routeDecoration)
        // The small icon is shown only when the route code is in the disturbed set.
        holder.itemRoute.setSmallIconVisible(disturbedRouteCodes.contains(item.routeCode))

        val name = item.name
        val formattedDirection = FormatUtils.formatDirection(item.directionName)

        // Libelle du parcours ou de la ligne
        holder.itemTitle.text = name
        // Libelle de la destination
        holder.itemDescription.text = formattedDirection

        if (!hideDetails) {
            bindSchedules(item, holder)
        } else {
            holder.itemTime.visibility = View.GONE
            holder.itemTime2.visibility = View.GONE
        }
    }

    private fun bindSchedules(bookmark: StopBookmark, holder: BookmarksArrayAdapter.ViewHolder) {
        findSchedule(bookmark)?.takeIf { it.isNotEmpty() }
            ?.run {
                val schedule = this[0]
                val delta = getDelta(schedule)

                when {
                    // The thresholds are 1440 and 60 minutes. For example, a delta of 1500 shows
                    // no service, 75 shows a clock time, and 12 shows "12" as a countdown.
                    delta >= TimeUnit.DAYS.toMinutes(1) -> bindNoServices(holder)
                    delta >= TimeUnit.HOURS.toMinutes(1) -> bindMoreThanOneHourSchedule(schedule, holder)
                    else -> bindSchedule(schedule, holder, this)
                }
            }
            ?: run {
                // With no schedule, or an empty list, both counters are hidden.
                holder.itemTime.visibility = View.GONE
                holder.itemTime2.visibility = View.GONE
            }
    }

    private fun bindSchedule(schedule: Schedule, holder: BookmarksArrayAdapter.ViewHolder, list: List<Schedule>) {
        bindDelay(schedule, holder.itemTime)
        holder.itemTime.visibility = View.VISIBLE

        if (list.size >= 2) {
            val secondaryDelay = list[1]

            // Si le 2nd prochain passage est dans une heure ou plus, ne l'affiche pas
            if (getDelta(secondaryDelay) >= 60) {
                holder.itemTime2.visibility = View.GONE
            } else {
                bindDelay(secondaryDelay, holder.itemTime2)
                holder.itemTime2.visibility = View.VISIBLE
            }
        } else {
            holder.itemTime2.visibility = View.GONE
        }
    }

    private fun bindNoServices(holder: BookmarksArrayAdapter.ViewHolder) {
        val resources = holder.itemTime.context

        // Si il n'y a pas de passage aujourd'hui, affiche une icone
        with(holder.itemTime) {
            setTitle("⏸️")
            setSubtitle(resources.getString(R.string.ui_route_noService_short))
            visibility = View.VISIBLE
        }

        holder.itemTime2.visibility = View.GONE
    }

    private fun bindMoreThanOneHourSchedule(
        schedule: Schedule,
        holder: BookmarksArrayAdapter.ViewHolder
    ) {
        // When the departure is an hour or more away, the clock time replaces the countdown, and
        // no second departure is shown.
        bindSchedule(schedule, holder.itemTime)
        holder.itemTime.visibility = View.VISIBLE
        holder.itemTime2.visibility = View.GONE
    }

    private fun bindDelay(schedule: Schedule, view: ScheduleView) {
        view.setSchedule(schedule)
        view.setTitle(getDelta(schedule).toString())
        view.setSubtitle(view.context.getString(R.string.ui_departureMinute_short))
    }

    private fun bindSchedule(schedule: Schedule, view: ScheduleView) {
        val times = schedule.getDepartureWithRealTime()
        val context = view.context
        val time = timeFormat.format(times)

        view.setTitle(FormatUtils.formatTimeAmPm(context, time))
        view.setSubtitle(null)
    }

    /**
     * Retourne le nombre de minutes avant le départ.
     */
    private fun getDelta(schedule: Schedule): Long {
        // Now is truncated to the whole minute before subtracting. For example, a departure at
        // 10:05:40 seen at 10:03:59 gives 2 min 40 s, which truncates to 2.
        val now = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val delta = schedule.getDepartureWithRealTime().time - now

        // A departure already in the past gives a negative delta, which is clamped to 0.
        return TimeUnit.MILLISECONDS.toMinutes(delta).coerceAtLeast(0L)
    }
}
