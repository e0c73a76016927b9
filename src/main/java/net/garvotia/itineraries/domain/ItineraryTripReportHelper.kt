/*
 * Renders an itinerary as styled multi-line text for a trip report. build walks the legs in order
 * and skips waits. appendLeg writes each leg as a clock-face emoji and a bold start time, then a
 * walk target, a route line with its headsign, or the origin name. Legs with a route code also get
 * a gray tree of stops drawn with box characters, and appendIntermediates shortens long stop
 * lists. The styling helpers wrap text in spans that cover its whole length.
 */
package net.garvotia.itineraries.domain

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.format.DateUtils.FORMAT_SHOW_TIME
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.annotation.ColorInt

import java.util.Calendar

import net.garvotia.R
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.Itinerary.Leg
import net.garvotia.itineraries.data.model.Itinerary.Place

class ItineraryTripReportHelper(
    private val context: Context
) {

    fun build(itinerary: Itinerary): CharSequence {
        return SpannableStringBuilder().apply {
            val iterator = itinerary.legs.iterator()

            while (iterator.hasNext()) {
                val leg = iterator.next()
                if (leg.mode != "WAIT") {
                    // isLast is true only for the final entry of the list, and it suppresses the
                    // blank-line separator after that leg.
                    appendLeg(leg, iterator.hasNext().not())
                }
            }
        }
    }

    private fun SpannableStringBuilder.appendLeg(leg: Leg, isLast: Boolean) {
        val grayColor = Color.GRAY
        val startTime = DateUtils.formatDateTime(context, leg.startTime, FORMAT_SHOW_TIME)
        val destination = leg.toName
        val isWalk = leg.mode == "WALK"
        // Walking legs never show the stop tree, even when they carry a route code.
        val hasRoute = !isWalk && leg.routeCode != null

        val modeSection = if (isWalk) {
            context.getString(R.string.ui_itineraries_goTo, leg.to!!.name)
        } else if (hasRoute) {
            "%s %s %s".format(leg.routeLetter, "→", leg.headsign)
        } else {
            leg.from!!.name
        }

        append(leg.startTime.getTimeEmoji()).append(" ")
            .append(startTime.asBold()).append("\n")
            .append(modeSection)
        // The tree opens with the origin, lists the intermediate stops, and ends with the
        // destination with no trailing newline.
        if (hasRoute) {
            append("\n")
                .append("\u2533 ".asColored(grayColor))
                .append(leg.from!!.name).append("\n")
            appendIntermediates(leg)
            append("\u253b ".asColored(grayColor))
                .append(destination)
        }
        if (isLast.not()) {
            append("\n").append("\n")
        }
    }

    private fun SpannableStringBuilder.appendIntermediates(leg: Leg) {
        val stops = mutableListOf<Place>()
        var hasTruncate = false
        leg.intermediateStops
            ?.let { intermediateStops ->
                val size = intermediateStops.size
                // With more than three stops, only the first and the last two are kept, and the
                // gap is marked. Example: stops A, B, C, D, E print A, the dotted marker, D, E.
                if (size > 3) {
                    hasTruncate = true
                    stops.addAll(intermediateStops.subList(0, 1))
                    stops.addAll(intermediateStops.subList(size - 2, size))
                } else {
                    stops.addAll(intermediateStops)
                }
            }

        stops.forEachIndexed { index, stop ->
            val space = "┣ ".asColored(Color.GRAY)
            append(space)
                .append(stop.name)
                .append("\n")
            // The gap marker sits right after the first kept stop, between it and the last two.
            if (hasTruncate && index == 0) {
                append("┇ ".asColored(Color.GRAY)).append("\n")
            }
        }
    }


    private fun CharSequence.asBold() =
        SpannableString(this)
            .apply {
                // Exclusive ends keep the span from spreading to text inserted at its edges.
                setSpan(
                    StyleSpan(Typeface.BOLD), 0, this@asBold.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

    private fun CharSequence.asColored(@ColorInt color: Int) =
        SpannableString(this)
            .apply {
                setSpan(
                    ForegroundColorSpan(color), 0, this@asColored.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }


    companion object {
        /**
         * Maps a time in epoch milliseconds to one of 24 clock faces, each hour followed by its
         * half-hour, using the default time zone.
         */
        private fun Long.getTimeEmoji(): String =
            Calendar.getInstance().let { calendar ->
                calendar.timeInMillis = this
                val emojis = arrayOf(
                    "🕛",
                    "🕧",
                    "🕐",
                    "🕜",
                    "🕑",
                    "🕝",
                    "🕒",
                    "🕞",
                    "🕓",
                    "🕟",
                    "🕔",
                    "🕠",
                    "🕕",
                    "🕡",
                    "🕖",
                    "🕢",
                    "🕗",
                    "🕣",
                    "🕘",
                    "🕤",
                    "🕙",
                    "🕥",
                    "🕚",
                    "🕦"
                )
                // HOUR is the 12-hour field, 0 to 11, so noon and midnight both map to the first
                // face.
                val hour = calendar[Calendar.HOUR]
                val minute = calendar[Calendar.MINUTE]
                // The final index is twice the hour, plus one from minute 30 on. Example: 3:45
                // gives index 4, then 4 + 3 = 7, the half-hour slot after three; 11:59 gives 23,
                // the last entry.
                val index = hour + if (minute < 30) 0 else 1
                emojis[index + hour]
            }
    }

}
