/*
 * Turns geocoder addresses, durations, distances, departure times and alert data into display
 * strings, some styled with relative-size spans. The three address formatters follow one pattern:
 * they clear a caller-supplied or fresh builder, append only non-empty fields, and some fall back
 * to the feature name when nothing else was written. The dot and arrow joiners both delegate to
 * one private separator routine. The Date overload of formatDeparture converts to minutes and
 * hands off to the minutes overload.
 */
package net.garvotia.core.domain

import android.content.Context
import android.location.Address
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.RelativeSizeSpan
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.roundToInt
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert

object FormatUtils {
    const val DIRECTION_ARROW = "→" // "→"
    const val DOT = "•"
    const val ALL_NETWORK = "∞" // "∞"

    /**
     * The builder is cleared first so one instance can be reused across calls; e.g. number "12",
     * street "Main St", locality "Lyon" gives "12 Main St, Lyon", and the comma appears only when
     * both street and locality exist.
     */
    fun formatFullAddress(address: Address, stringBuilder: StringBuilder = StringBuilder()): String {
        stringBuilder.setLength(0)
        if (!TextUtils.isEmpty(address.subThoroughfare)) {
            stringBuilder.append(address.subThoroughfare)
            stringBuilder.append(" ")
        }
        if (!TextUtils.isEmpty(address.thoroughfare)) {
            stringBuilder.append(address.thoroughfare)
        }
        if (!TextUtils.isEmpty(address.thoroughfare) && !TextUtils.isEmpty(address.locality)) {
            stringBuilder.append(", ")
        }
        if (!TextUtils.isEmpty(address.locality)) {
            stringBuilder.append(address.locality)
        }
        // The feature name is used only when no other field produced text.
        if (!TextUtils.isEmpty(address.featureName) && stringBuilder.isEmpty()) {
            stringBuilder.append(address.featureName)
        }
        return stringBuilder.toString()
    }

    /**
     * Number and street only, with no fallback, so an address lacking both yields an empty string.
     */
    fun formatShortAddress(address: Address, stringBuilder: StringBuilder = StringBuilder()): String {
        stringBuilder.setLength(0)
        if (!TextUtils.isEmpty(address.subThoroughfare)) {
            stringBuilder.append(address.subThoroughfare)
            stringBuilder.append(" ")
        }
        if (!TextUtils.isEmpty(address.thoroughfare)) {
            stringBuilder.append(address.thoroughfare)
        }
        return stringBuilder.toString()
    }


    fun formatLocalityAddress(address: Address, stringBuilder: StringBuilder = StringBuilder()): String {
        stringBuilder.setLength(0)
        if (!TextUtils.isEmpty(address.locality)) {
            stringBuilder.append(address.locality)
        }
        if (!TextUtils.isEmpty(address.featureName) && stringBuilder.isEmpty()) {
            stringBuilder.append(address.featureName)
        }
        return stringBuilder.toString()
    }

    @JvmStatic
    fun formatWithDot(firstPart: CharSequence?, secondPart: CharSequence?): CharSequence {
        return format(firstPart, secondPart, DOT)
    }

    fun formatWithArrow(firstPart: CharSequence?, secondPart: CharSequence?): CharSequence {
        return format(firstPart, secondPart, DIRECTION_ARROW)
    }

    /**
     * The spaced separator is added only when both parts are non-empty, so a single part comes
     * back alone and two empty parts give an empty result; a SpannableStringBuilder keeps any
     * spans already on the parts.
     */
    private fun format(firstPart: CharSequence?, secondPart: CharSequence?, separator: CharSequence): CharSequence {
        val spannable = SpannableStringBuilder()
        if (!TextUtils.isEmpty(firstPart)) {
            spannable.append(firstPart)
            if (!TextUtils.isEmpty(secondPart)) {
                spannable.append(" ").append(separator).append(" ")
            }
        }
        if (!TextUtils.isEmpty(secondPart)) {
            spannable.append(secondPart)
        }
        return spannable
    }

    @JvmStatic
    fun formatMinutesFromSec(context: Context, intervalSec: Long): String {
        // Seconds are floored to whole minutes; e.g. 3725 s gives 62 min, which becomes 1 hour and
        // the remainder 2, padded to "02" before formatting.
        val minutes = floor(intervalSec / 60.0).toInt()

        return if (minutes < 60) {
            context.getString(R.string.format_minutes, minutes)
        } else {
            val hours = (minutes / 60)
            val remainingMinutes = minutes - (hours * 60)
            context.getString(
                R.string.format_hour_minutes,
                hours.toString(),
                if (remainingMinutes < 10) {
                    "0$remainingMinutes"
                } else {
                    remainingMinutes
                }
            )
        }
    }

    @JvmStatic
    fun formatMeters(context: Context, metres: Double): String {
        // Below 1000 the value is rounded to whole metres; otherwise kilometres are passed
        // unrounded, e.g. 1530 becomes 1.53 for format_km.
        return if (metres < 1000) {
            context.getString(R.string.format_meters, metres.roundToInt())
        } else {
            context.getString(R.string.format_km, metres / 1000)
        }
    }

    @JvmStatic
    fun formatDirection(direction: String): String {
        return "$DIRECTION_ARROW $direction"
    }

    /**
     * Uses its own arrow glyph rather than DIRECTION_ARROW.
     */
    fun formatDirectionCompat(direction: String): CharSequence {
        return "➔ $direction"
    }

    fun formatDirection(stop: String, direction: String): String {
        return "$stop $DIRECTION_ARROW $direction"
    }

    /**
     * Returns null only when both are null; e.g. "12" and "Gare" give "12", a space, the arrow, a
     * space, "Gare", and a missing line code leaves the result starting with the arrow.
     */
    fun formatAlertEntityTitle(lineCode: String?, stopName: String?): String? {
        if (lineCode == null && stopName == null) return null
        return buildString {
            if (lineCode != null) append(lineCode)
            if (lineCode != null && stopName != null) append(" ")
            if (stopName != null) {
                append(DIRECTION_ARROW)
                append(" ")
                append(stopName)
            }
        }
    }

    fun formatDeparture(context: Context, time: Date): String {
        // Now is truncated to the minute so the difference counts whole minutes, and toMinutes
        // drops any remainder toward zero.
        val now = CalendarUtils.nowTruncateToMinute()
        val diffInMillis = time.time - now.time
        return formatDeparture(context, TimeUnit.MILLISECONDS.toMinutes(diffInMillis))
    }

    fun formatDeparture(context: Context, minutes: Long): String {
        // Above 60 the hours come from integer division, e.g. 125 gives 2; 0 to 60 shows minutes,
        // and only negative values fall through to the imminent text.
        return if (minutes > 60) {
            context.getString(R.string.format_departureHour_short, minutes / 60)
        } else if (minutes > -1) {
            context.getString(R.string.format_departureMinute_short, minutes)
        } else {
            context.getString(R.string.ui_schedules_departure_imminent)
        }
    }

    fun formatTimeAmPm(context: Context, time: CharSequence): CharSequence {
        return if (!DateFormat.is24HourFormat(context)) {
            // Spaces become non-breaking so the time and its suffix stay on one line; the swap is
            // one character for one, so offsets from the original length stay valid and the last
            // three characters are drawn at half size.
            val string = time.toString().replace(" ", "\u00A0")
            val sp: Spannable = SpannableString(string)
            sp.setSpan(
                RelativeSizeSpan(0.5f),
                time.length - 3,
                time.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            sp
        } else {
            time
        }
    }

    fun formatTerminusLetter(
        time: CharSequence?,
        separator: String?,
        letter: CharSequence,
    ): CharSequence {
        // The letter is shrunk to 70 percent, and TextUtils.concat keeps that span when joining it
        // after the time and separator.
        val spLetter = SpannableString(letter)
        spLetter.setSpan(
            RelativeSizeSpan(0.7f),
            0,
            letter.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return TextUtils.concat(
            time,
            separator,
            spLetter
        )
    }

    fun getTrafficTagAndMessage(context: Context, alert: Alert): String {
        val sb = StringBuilder()
        val tag = alert.tag
        val text = alert.summary ?: alert.message
        // A MISC tag is treated as no tag, and the summary is preferred over the message.
        val hasTag = tag != null && tag !== Alert.Tag.MISC
        if (hasTag) {
            sb.append(context.getString(tag!!.titleResId))
        }
        // The " : " joiner appears only between a tag title and non-empty text; e.g. title "Works"
        // with summary "Detour" gives "Works : Detour", and with neither the result is empty.
        if (hasTag && !TextUtils.isEmpty(text)) {
            sb.append(" : ")
        }
        if (!TextUtils.isEmpty(text)) {
            sb.append(text)
        }
        return sb.toString()
    }
}
