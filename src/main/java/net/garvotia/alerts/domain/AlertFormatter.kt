/*
 * Turns an Alert or an AlertCommentView into display text: a title, a trimmed message, an
 * author-and-time line and date ranges. The time helpers chain together: formatDateTimeAndSource
 * picks formatDateTime or formatRelativeDateTimeRange, and both end in formatDate, which chooses a
 * relative span, a bare time or a day-and-time pattern. The three SimpleDateFormat fields are
 * built once per instance for the default locale and shared by every call, and the now parameters
 * let callers pin the reference time.
 */
package net.garvotia.alerts.domain

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.FormatUtils

class AlertFormatter(private val context: Context) {

    private val dateTimeFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMMM HH:mm"), Locale.getDefault())
    private val dateFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMMM"), Locale.getDefault())
    private val timeFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH:mm"), Locale.getDefault())

    /**
     * Title precedence is an explicit title first. Otherwise no entities gives the entire-network
     * label, one entity gives route (only with withRouteInfo), stop and direction, and several
     * entities give their route labels joined with commas.
     */
    fun formatTitle(alert: Alert, withRouteInfo: Boolean = false): CharSequence? {
        val text = SpannableStringBuilder()

        if (!alert.title.isNullOrBlank()) {
            text.append(alert.title)
        } else {
            val entities = alert.entities
            if (entities.isNullOrEmpty()) {
                text.append(context.getString(R.string.ui_tag_entireNetwork))
            } else {
                if (entities.size == 1) {
                    val entity = entities.first()

                    if (withRouteInfo) {
                        text.append(context.getString(R.string.format_route, entity.routeLabel))
                    }

                    entity.stopLabel?.let {
                        // A separator is added only after earlier text, so a stop shown alone has
                        // no leading comma.
                        if (text.isNotEmpty()) text.append(", ")
                        text.append(it)
                    }

                    entity.directionLabel?.let {
                        if (text.isNotEmpty()) text.append(" ")
                        text.append(FormatUtils.formatDirection(it))
                    }
                } else {
                    // Entities without a route label are dropped; if none has one, the routes
                    // format gets an empty list.
                    val entitiesLabels = entities
                            .filter { it.routeLabel != null }
                            .joinToString(separator = ", ") { it.routeLabel!! }

                    text.append(context.getString(R.string.format_routes, entitiesLabels))
                }
            }
        }

        // Null when trimming leaves nothing, e.g. one entity with no stop or direction and
        // withRouteInfo false.
        return text.trim().takeUnless { it.isEmpty() }
    }

    fun formatMessage(alert: Alert): String? {
        return alert.message?.trim()
    }

    fun formatDateTimeAndSource(alert: Alert, isInstant: Boolean = false): String? {
        val sb = StringBuilder()
        // A source label counts only for verified sources; otherwise the user name is used, then
        // the anonymous label.
        if (alert.isFromVerifiedSource && !alert.sourceLabel.isNullOrBlank()) {
            sb.append(alert.sourceLabel)
        } else if (!alert.userName.isNullOrBlank()) {
            sb.append(alert.userName)
        } else {
            sb.append(context.getString(R.string.ui_traffic_anonymous))
        }

        // Instant mode prints absolute start and end; otherwise the start may be dropped for a
        // running alert.
        val formattedDate = if (isInstant) formatDateTime(alert, false) else formatRelativeDateTimeRange(alert)
        if (formattedDate != null) {
            if (sb.isNotBlank()) {
                sb.append(" • ")
            }
            sb.append(formattedDate)
        }

        return sb.takeUnless { it.isEmpty() }?.toString()
    }

    fun formatDateTimeAndSource(alertCommentView: AlertCommentView): String {
        val sb = StringBuilder()
        if (!alertCommentView.userName.isNullOrBlank()) {
            sb.append(alertCommentView.userName)
        } else {
            sb.append(context.getString(R.string.ui_traffic_anonymous))
        }

        val formattedDate = formatDate(alertCommentView.createdAt, true)
        if (formattedDate != null) {
            if (sb.isNotBlank()) {
                sb.append(" • ")
            }
            sb.append(formattedDate)
        }

        return sb.toString()
    }

    fun formatDateTime(alert: Alert, isRelativeDate: Boolean = true, now: Date = Date()): CharSequence {
        // A null dateStart makes this throw, so callers must pass only alerts that have a start
        // date.
        val dateStart = formatDate(alert.dateStart, isRelativeDate, now)!!
        val dateEnd = formatDate(alert.dateEnd, isRelativeDate, now)

        return FormatUtils.formatWithArrow(dateStart, dateEnd)
    }

    fun formatRelativeDateTimeRange(alert: Alert, now: Date = Date()): String? {
        // A start already past is dropped when an end exists, so an alert that began yesterday and
        // ends tomorrow reads as until the end day; a past start with no end is kept.
        var dateStart = alert.dateStart?.takeIf { !(it.before(now) && alert.dateEnd != null) }
        val dateEnd = alert.dateEnd

        return when {
            alert.isInstant && alert.dateStart != null -> formatDate(alert.dateStart, true, now).toString()
            dateStart == null && dateEnd == null -> null
            dateStart == null && dateEnd != null -> context.getString(R.string.ui_datetime_until, dateFormat.format(dateEnd))
            dateStart != null && dateEnd == null -> formatDate(dateStart, true, now).toString()
            else -> formatDateTime(alert, true, now).toString()
        }
    }

    /**
     * A null date gives null. On the same day as now, a date 0 to 1 whole hours earlier shows as a
     * minute-granular span; toHours truncates, so with now 14:00 a date of 12:30 gives 1 and a
     * span, while 15:00 gives -1 and only the time. Other days, or isRelativeDate false, give day
     * and time.
     */
    fun formatDate(date: Date?, isRelativeDate: Boolean = true, now: Date = Date()): CharSequence? {
        if (date == null) return null

        return when {
            !isRelativeDate -> dateTimeFormat.format(date)
            CalendarUtils.isSameDay(date, now) -> {
                val diffHours = TimeUnit.MILLISECONDS.toHours(now.time - date.time)
                if (diffHours in 0..1) {
                    DateUtils.getRelativeTimeSpanString(date.time, now.time, DateUtils.MINUTE_IN_MILLIS)
                } else {
                    timeFormat.format(date)
                }
            }
            else -> dateTimeFormat.format(date)
        }
    }

}
