/*
 * Fills a home-screen widget for one stop with its next departure times. onUpdate reads the
 * widget's route, direction and stop codes and loads the route, the stop and up to 15 upcoming
 * schedules through execute. The success callback hands the result to bindView, which draws the
 * icon, the texts, the time line and the click intent into one RemoteViews and pushes it.
 * bindOnService fits as many times as the widget width allows, using getSchedulesCount, and arms a
 * one-shot alarm a minute after the next departure so the widget refreshes itself. The alarm time
 * sits in a companion field shared by every instance, and onDisabled cancels that alarm.
 */
package net.garvotia.appwidget.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.TextView

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

import net.garvotia.R
import net.garvotia.appwidget.domain.WidgetManager
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.domain.execute
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.ui.RouteDrawable
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.settings.data.PrefUtils
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopActivity

import timber.log.Timber

class StopWidgetProviderAdapter : WidgetProviderAdapter, CoroutineScope {

    /**
     * A SupervisorJob, so one failing child coroutine does not cancel the others; onDisabled
     * cancels it.
     */
    private var job: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Full weekday name in the default locale, such as "Tuesday", used as a prefix when the next
     * departure is on a later day.
     */
    private val dayNameFormat: DateFormat = SimpleDateFormat("EEEE", Locale.getDefault())

    /**
     * Result of the load step in onUpdate, handed unchanged to bindView.
     */
    private data class StopWidgetData(
            val route: Route,
            val stop: Stop,
            val schedules: List<Schedule>
    )

    companion object {
        // Time of the currently armed refresh alarm, shared by all widgets. Date(0) lies before
        // any real now, so the first scheduleUpdate call always arms an alarm.
        private var sNextSchedule = Date(0)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, type: Equipment.Type, bookmarkId: Long, appWidgetId: Int) {
        Timber.d("onStopUpdate $appWidgetId (bookmarkId : $bookmarkId)")

        val widgetManager = WidgetManager(context)
        val routeCode = widgetManager.getRouteCode(appWidgetId)
        val directionCode = widgetManager.getDirectionCode(appWidgetId)
        val stopCode = widgetManager.getStopCode(appWidgetId)

        // If any of the three codes is missing, nothing is loaded and the widget is left as it
        // was.
        if (routeCode != null &&
                directionCode != null &&
                stopCode != null) {
            execute({
                val routesDatabase = RoutesDatabaseGateway()
                val stopsDatabase = StopsDatabaseGateway()
                val schedulesDatabase = SchedulesDatabaseGateway()

                val route = routesDatabase.getRouteAsync(routeCode)
                // A missing stop throws instead of returning null, so no stop-less view is bound
                // and the third callback can show the error layout.
                val stop = stopsDatabase.getStop(routeCode, directionCode, stopCode)
                        ?: throw IllegalStateException("No stop found for '$routeCode' '$directionCode' '$stopCode'.")

                // At most 15 departures from now; later the number of times shown is capped by
                // this list's size.
                val schedules = schedulesDatabase.getNextSchedulesSync(
                        Date(),
                        stop.routeId,
                        stop.directionCode,
                        stop.stopId,
                        15
                )

                StopWidgetData(route, stop, schedules)
            }, { data ->
                bindView(context, appWidgetManager, appWidgetId, data)
            }, { throwable ->
                Timber.e(throwable, "onStopUpdate.onError $appWidgetId")
                WidgetProvider.bindError(context, appWidgetManager, appWidgetId)
            })
        }
    }

    override fun onEnabled(context: Context) {
        Timber.d("onEnabled")
    }

    override fun onDisabled(context: Context) {
        Timber.d("onDisabled")
        job.cancel()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(getPendingIntent(context))
    }

    /**
     * Pixel widths measured once per instance by getSchedulesCount; Int.MIN_VALUE marks "not
     * measured yet".
     */
    private var scheduleTextWidth = Int.MIN_VALUE
    private var dotTextWidth = Int.MIN_VALUE

    /**
     * Synchronized so that two binds on this adapter do not interleave while they fill the cached
     * widths and the shared alarm time.
     */
    @Synchronized
    private fun bindView(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, data: StopWidgetData) {
        Timber.d("bindView $appWidgetId : $data")
        val route = data.route
        val stop = data.stop
        val schedules = data.schedules

        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        val drawable = RouteDrawable(context, route)
        // RemoteViews cannot carry a Drawable, so the route drawable is rendered into a square
        // bitmap of the widget icon size.
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))

        val defaultBackground = RelativeLayout(context)
        defaultBackground.backgroundTintList

        val views = RemoteViews(context.packageName, R.layout.widget_layout)

        views.setImageViewBitmap(R.id.itemIcon, bitmap)
        views.setViewVisibility(R.id.itemIcon, View.VISIBLE)
        views.setTextViewText(R.id.itemTitle, stop.name)
        views.setTextColor(R.id.itemSymbol, stop.frontColor)
        views.setViewVisibility(R.id.itemSymbol, View.VISIBLE)
        views.setTextViewText(R.id.itemDescription, FormatUtils.formatDirectionCompat(stop.directionName))
        views.setViewVisibility(R.id.itemDescription, View.VISIBLE)
        views.setInt(R.id.itemTitle, "setMaxLines", 1)

        // Both helpers only fill views; nothing reaches the widget until updateAppWidget sends the
        // whole RemoteViews.
        bindOnService(context, appWidgetManager, appWidgetId, schedules, views)
        setOnClick(context, appWidgetManager, appWidgetId, views)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun setOnClick(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews) {
        val widgetManager = WidgetManager(context)
        val routeCode = widgetManager.getRouteCode(appWidgetId)
        val directionCode = widgetManager.getDirectionCode(appWidgetId)
        val stopCode = widgetManager.getStopCode(appWidgetId)

        // A widget whose codes are gone gets the error layout and a troubleshooting pass instead
        // of a click target.
        if (routeCode == null || directionCode == null || stopCode == null) {
            Timber.w("Widget configuration issue for id $appWidgetId.")
            WidgetProvider.bindError(context, appWidgetManager, appWidgetId)
            WidgetProvider.troubleshootWidget(context, appWidgetId)
            return
        }

        val intent = StopActivity.create(
                context,
                routeCode,
                directionCode,
                stopCode
        )
        // NEW_TASK is needed to start an activity from outside one; CLEAR_TASK makes each tap open
        // a fresh task for this stop.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Using appWidgetId as the request code keeps one PendingIntent per widget, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another widget's intent.
        val pendingIntent = PendingIntentCompat.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(android.R.id.background, pendingIntent)
    }

    private fun bindOnService(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, itemRows: List<Schedule>?, views: RemoteViews) {
        Timber.d("bindOnService $appWidgetId (count : ${itemRows?.size})")
        if (!itemRows.isNullOrEmpty()) {
            // The first row is taken as the next departure, and it alone drives the refresh alarm
            // and the day prefix.
            val nextSchedule = itemRows[0].getDepartureWithRealTime()

            scheduleUpdate(context, nextSchedule, appWidgetId)
            val dateStr = if (showDate(nextSchedule)) {
                dayNameFormat.format(nextSchedule) + " :"
            } else {
                ""
            }

            val stringBuilder = StringBuilder()
            stringBuilder.append(dateStr)

            val widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // The width-based count can be zero or negative; the loop then adds no times and only
            // the day prefix remains.
            var rows = getSchedulesCount(context, widgetOptions, dateStr)
            rows = itemRows.size.coerceAtMost(rows)
            // Builds text such as "Tuesday :12:05 • 12:20 • 12:35". The first time follows the
            // prefix with no space, and the last time gets no trailing dot.
            for (i in 0 until rows) {
                val scheduleTime = itemRows[i].getDepartureWithRealTime()
                if (i > 0) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(DateUtils.formatDateTime(context, scheduleTime.time, DateUtils.FORMAT_SHOW_TIME))

                if (i < rows - 1) {
                    stringBuilder.append(" ")
                    stringBuilder.append("\u2022")
                }
            }

            views.setTextViewText(R.id.itemTime, stringBuilder)
            views.setViewVisibility(android.R.id.empty, View.GONE)
        } else {
            // An empty or null list shows the short no-service text and arms no alarm.
            val text = context.getString(R.string.ui_route_noService_short)
            views.setTextViewText(R.id.itemTime, text)
        }
    }

    private fun getSchedulesCount(context: Context, widgetOptions: Bundle, dateStr: CharSequence?): Int {
        val displayMetrics = context.resources.displayMetrics
        val dateTextWidth = if (!TextUtils.isEmpty(dateStr)) {
            val dateView = TextView(context)
            dateView.setTextAppearance(context, R.style.TextAppearance_Mapp_Body1)
            dateView.text = dateStr
            // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the natural width of the
            // text.
            dateView.measure(0, 0)
            dateView.measuredWidth
        } else {
            0
        }

        if (scheduleTextWidth == Int.MIN_VALUE) {
            // 12:00 today, formatted in the user's 12- or 24-hour style, serves as the reference
            // width for every time in the row.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 12)
            calendar.set(Calendar.MINUTE, 0)
            val dt = calendar.time
            val dateFormat = android.text.format.DateFormat.getTimeFormat(context)
            val columnView = TextView(context)
            columnView.setTextAppearance(context, R.style.TextAppearance_Mapp_Body1)
            columnView.text = FormatUtils.formatTimeAmPm(context, dateFormat.format(dt))
            columnView.measure(0, 0)
            scheduleTextWidth = columnView.measuredWidth
        }

        if (dotTextWidth == Int.MIN_VALUE) {
            val dotView =  TextView(context)
            dotView.setTextAppearance(context, R.style.TextAppearance_Mapp_Body1)
            dotView.text = " \u2022 "
            dotView.measure(0, 0)
            dotTextWidth = dotView.measuredWidth
        }

        val paddingWidth = context.resources.getDimensionPixelSize(R.dimen.widget_padding_horizontal)
        // The widget's minimum width from its options is given in dp; it is converted to pixels
        // and the horizontal padding is removed on both sides.
        val widgetWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toFloat(), displayMetrics).toInt() - paddingWidth * 2
        // Estimated number of separators: the count of times that would fit with no date, minus
        // one.
        val paddingCount = widgetWidth / scheduleTextWidth - 1

        // Each separator is charged half the measured " • " width. Example: 300 px wide, times 60
        // px, dots 20 px and no date give 4 separators, 300 − 40 = 260 and 260 / 60 = 4 times.
        // With a 100 px date, 160 / 60 = 2.
        val width = widgetWidth - dateTextWidth - paddingCount * (dotTextWidth / 2)

        return width / scheduleTextWidth

    }

    private fun showDate(nextSchedule: Date): Boolean {
        val scheduleDayOffset = CalendarUtils.getMillisOfDay(nextSchedule)
        val nowDayOffset = CalendarUtils.getMillisOfDay(System.currentTimeMillis())

        // True only when the departure is on another day and later in its day than now is in
        // today. Example: Monday 07:00 now and Tuesday 08:00 shows "Tuesday", while Tuesday 06:00
        // shows no day.
        return !DateUtils.isToday(nextSchedule.time) && scheduleDayOffset > nowDayOffset
    }

    /*
     * On planifie un passage forcé à la prochaine minute du prochain bus
     */
    private fun scheduleUpdate(context: Context, nextSchedule: Date, appWidgetId: Int) {
        Timber.d("scheduleUpdate $appWidgetId $nextSchedule / $sNextSchedule")
        val now = Date()
        // One minute after the departure, so that the departed bus is gone from the list when the
        // refresh runs.
        val scheduleTime = CalendarUtils.addMinutes(nextSchedule, 1)
        // Replaces the stored alarm when it has already passed, or when the new time is earlier
        // but still ahead. Example: stored 12:31, now 12:10 and departure 12:20 give 12:21, which
        // wins; departure 12:40 gives 12:41, so 12:31 is kept.
        if (sNextSchedule.before(now) ||
                (scheduleTime.before(sNextSchedule) && now.before(scheduleTime))) {
            sNextSchedule = scheduleTime
            // A past time is still stored, so the next call sees it as passed and reschedules.
            if (!sNextSchedule.after(now)) {
                Timber.w("Schedule time is in the past : $sNextSchedule, now = $now")
            } else {
                scheduleUpdate(context, sNextSchedule.time)
            }
        } else {
            Timber.v("Don't schedule at $nextSchedule ($scheduleTime): already scheduled at $sNextSchedule")
        }
    }

    private fun scheduleUpdate(context: Context, updateTime: Long) {
        Timber.i("scheduleUpdate " + Date(updateTime))

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Intents that differ only in extras match, so this cancels whatever refresh alarm is
        // already set. RTC does not wake the device, so the alarm fires at the next wake-up.
        alarmManager.cancel(getPendingIntent(context, updateTime))
        alarmManager.set(AlarmManager.RTC, updateTime, getPendingIntent(context, updateTime))

        PrefUtils.logWidgetNextExecution(context, updateTime)
    }

    /**
     * The fixed request code 0 and fixed action make every call return the same PendingIntent,
     * which lets onDisabled cancel it with the default time. FLAG_UPDATE_CURRENT refreshes the
     * time extra.
     */
    private fun getPendingIntent(context: Context, updateTime: Long = 0): PendingIntent {
        val intent = Intent(context, WidgetProvider::class.java)
                .setAction("net.garvotia.appwidget.ui.WidgetProvider.ACTION_WIDGET_UPDATE")
                .putExtra("WidgetProvider.EXTRA_WIDGET_UPDATE_TIME", updateTime)
        return PendingIntentCompat.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
