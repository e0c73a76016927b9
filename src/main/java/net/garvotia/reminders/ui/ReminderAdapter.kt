/*
 * Lists reminder offsets, in minutes before a start time, and disables offsets whose moment has
 * already passed. Each row shows a bold number above a smaller "min" label. `isEnabled` and
 * `getView` both use `isFutureTime`, so rows that can't be tapped are also drawn as disabled.
 */
package net.garvotia.reminders.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import java.util.concurrent.TimeUnit

import net.garvotia.R

class ReminderAdapter(
    context: Context,
    private val startTimeMillis: Long,
    values: IntArray
) : ArrayAdapter<Int>(context, R.layout.list_item_reminder) {

    init {
        // Values are added in the given order, and duplicates are kept.
        values.forEach { add(it) }
    }

    companion object {
        /**
         * For example, `format("5", "min")` gives a bold "5", then a line break, then "min" at 80%
         * size.
         */
        fun format(time: CharSequence, unit: CharSequence): CharSequence {
            val spanUnit = SpannableString(unit).apply {
                setSpan(
                    RelativeSizeSpan(0.8f),
                    0,
                    unit.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            val spanTime = SpannableString(time).apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    time.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            return TextUtils.concat(spanTime, "\n", spanUnit)
        }
    }

    override fun isEnabled(position: Int): Boolean {
        val item = getItem(position)!!
        return isFutureTime(startTimeMillis, item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The row view from `list_item_reminder` is cast to TextView, so that layout's root must
        // be a TextView.
        return (super.getView(position, convertView, parent) as TextView).apply {
            val item = getItem(position)!!
            val min = item.toString()
            text = format(min, "min")
            isEnabled = isFutureTime(startTimeMillis, item)
        }
    }

    /**
     * For example, with a start of 10:00 and an offset of 15, the offset is enabled only while
     * 9:45 is still in the future; exactly now counts as past.
     */
    private fun isFutureTime(startTime: Long, minutesBefore: Int): Boolean =
        startTime - TimeUnit.MINUTES.toMillis(minutesBefore.toLong()) > System.currentTimeMillis()
}
