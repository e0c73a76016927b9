package net.garvotia.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * The seven week days in the locale's order, the chosen ones shown opaque. Days toggle on click
 * only when the view is declared clickable. Bit n of the day mask is day n, Sunday being 0.
 */
class WeekDayPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * firstDayOfWeek is 1 for Sunday, so this is 0 for Sunday-first locales and 1 for Monday-first
     * ones.
     */
    private val firstDay = Calendar.getInstance().firstDayOfWeek - 1
    private val dayViews: List<TextView>

    /**
     * Bit per chosen day, e.g. Monday and Wednesday give 1 shl 1 + 1 shl 3 = 10.
     */
    val dayMask: Int
        get() = dayViews.withIndex()
            .filter { it.value.isSelected }
            .sumOf { 1 shl dayOf(it.index) }

    init {
        orientation = HORIZONTAL
        val names = DateFormatSymbols.getInstance().shortWeekdays
        // Read once, from the android:clickable attribute; calling setClickable later does not
        // change whether days toggle.
        val pickable = isClickable
        dayViews = (0 until 7).map { index ->
            TextView(context).apply {
                // shortWeekdays is indexed by Calendar day constants, with index 0 empty; SUNDAY
                // is 1.
                text = names[dayOf(index) + Calendar.SUNDAY]
                gravity = Gravity.CENTER
                if (pickable) {
                    setOnClickListener { setDaySelected(this, !isSelected) }
                }
                setDaySelected(this, false)
                addView(this, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
        }
    }

    fun setDayMask(dayMask: Int) {
        dayViews.forEachIndexed { index, view ->
            setDaySelected(view, (dayMask shr dayOf(index) and 1) == 1)
        }
    }

    /**
     * Maps a view index to a day, e.g. with firstDay 1, index 6 is 0, Sunday.
     */
    private fun dayOf(index: Int) = (firstDay + index) % 7

    private fun setDaySelected(view: TextView, selected: Boolean) {
        view.isSelected = selected
        view.alpha = if (selected) 1f else 0.3f
    }
}
