/*
 * Lets the user pick a time of day from three NumberPickers: hour, minute in 15-minute steps, and
 * an AM/PM picker that is hidden in 24-hour mode. Every picker's change listener, and setTime,
 * ends in onTimeChanged. onTimeChanged rebuilds the 24-hour hour and minute fields from the picker
 * values and isAm, and minutesOfDay reads those fields. Wrapping the minute wheel carries into the
 * hour, and crossing between 11 and 12 in AM/PM mode flips isAm, with updateAmPmControl keeping
 * the AM/PM picker in step.
 */
package net.garvotia.settings.ui

import android.content.Context
import android.text.InputType
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.view.children
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import net.garvotia.R

/**
 * A widget for selecting the time of day, in either 24-hour or AM/PM mode.
 */
class TimePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    LinearLayout(context, attrs) {

    private val hourNumberPicker: NumberPicker

    private val divider: TextView

    private val minuteNumberPicker: NumberPicker

    /**
     * The locale's AM and PM labels, indexed so that Calendar.AM and Calendar.PM select the
     * matching entry.
     */
    private val amPmStrings = DateFormatSymbols.getInstance(Locale.getDefault()).amPmStrings

    private val amPmPicker: NumberPicker

    /**
     * Pattern letter read by updateHourControl: 'k' selects a 1–24 range and 'K' a 0–11 range;
     * anything else uses 0–23 or 1–12.
     */
    private var hourFormat: Char = '\u0000'
    private var is24HourView = false
    private var hourWithTwoDigit = false
    private var isAm = false

    /**
     * Hour in 24-hour form and minute, as written by onTimeChanged. setTime holds the 12-hour
     * display hour here only until onTimeChanged overwrites it.
     */
    private var hour = 0
    private var minute = 0

    init {
        inflate(context, R.layout.view_time_picker, this)
        gravity = Gravity.CENTER_HORIZONTAL

        hourNumberPicker = findViewById(R.id.hour)
        hourNumberPicker.setFormatter(TwoDigitFormatter())
        disableEdit(hourNumberPicker)
        // In AM/PM mode, moving between 11 and 12 in either direction flips the half of the day,
        // so 11 AM scrolled up becomes 12 PM.
        hourNumberPicker.setOnValueChangedListener { _: NumberPicker?, oldVal: Int, newVal: Int ->
            if (!is24Hour &&
                ((oldVal == HOURS_IN_HALF_DAY - 1 && newVal == HOURS_IN_HALF_DAY) || (oldVal == HOURS_IN_HALF_DAY && newVal == HOURS_IN_HALF_DAY - 1))
            ) {
                isAm = !isAm
                updateAmPmControl()
            }
            onTimeChanged()
        }

        updateHourControl()

        divider = findViewById(R.id.divider)
        if (divider != null) {
            setDividerText()
        }

        minuteNumberPicker = findViewById(R.id.minute)
        minuteNumberPicker.minValue = 0
        // Four positions, 0 to 3, which the formatter shows as 00, 15, 30 and 45.
        minuteNumberPicker.maxValue = 3
        disableEdit(minuteNumberPicker)
        minuteNumberPicker.setFormatter(MinuteDigitFormatter(15))
        minuteNumberPicker.setOnValueChangedListener { _: NumberPicker?, oldVal: Int, newVal: Int ->
            val minValue = minuteNumberPicker.minValue
            val maxValue = minuteNumberPicker.maxValue
            // Wrapping from 45 back to 00 adds an hour, and wrapping from 00 to 45 removes one.
            // Setting the hour value in code does not invoke the hour listener, so the AM/PM flip
            // at 11/12 is repeated here.
            if (oldVal == maxValue && newVal == minValue) {
                var newHour = hourNumberPicker.value + 1
                if (!is24Hour && newHour == HOURS_IN_HALF_DAY) {
                    isAm = !isAm
                    updateAmPmControl()
                }
                hourNumberPicker.value = newHour
            } else if (oldVal == minValue && newVal == maxValue) {
                var newHour = hourNumberPicker.value - 1
                if (!is24Hour && newHour == HOURS_IN_HALF_DAY - 1) {
                    isAm = !isAm
                    updateAmPmControl()
                }
                hourNumberPicker.value = newHour
            }
            onTimeChanged()
        }

        amPmPicker = findViewById(R.id.amPm)
        amPmPicker.minValue = 0
        amPmPicker.maxValue = 1
        amPmPicker.displayedValues = amPmStrings
        // With only two values any change is a toggle, so isAm is flipped rather than read from
        // newVal.
        amPmPicker.setOnValueChangedListener { picker: NumberPicker, oldVal: Int, newVal: Int ->
            picker.requestFocus()
            isAm = !isAm
            updateAmPmControl()
            onTimeChanged()
        }
    }

    /**
     * Set whether in 24 hour or AM/PM mode.
     *
     * @param is24HourView True = 24 hour mode. False = AM/PM.
     */
    fun setIs24Hour(is24HourView: Boolean) {
        // Returns early when the mode is unchanged. Otherwise it rebuilds the hour range and shows
        // or hides the AM/PM picker.
        if (this.is24HourView == is24HourView) {
            return
        }
        this.is24HourView = is24HourView
        updateHourControl()
        updateAmPmControl()
    }

    /**
     * Expects the hour in 24-hour form. Returns without work when both the stored fields and the
     * pickers already match the request.
     */
    fun setTime(hour: Int, minute: Int) {
        if (this.hour == hour && this.minute == minute &&
            hour == (if (is24Hour) hourNumberPicker.value else hourNumberPicker.value % HOURS_IN_HALF_DAY + if (isAm) 0 else HOURS_IN_HALF_DAY) &&
            minute == minuteNumberPicker.value * 15
        ) {
            return
        }
        this.hour = hour
        this.minute = minute
        // Maps the hour to the 12-hour display: 13 becomes 1 PM, 12 stays 12 PM, 0 becomes 12 AM
        // and 9 stays 9 AM.
        if (!is24Hour) {
            if (hour >= HOURS_IN_HALF_DAY) {
                isAm = false
                if (this.hour > HOURS_IN_HALF_DAY) {
                    this.hour = this.hour - HOURS_IN_HALF_DAY
                }
            } else {
                isAm = true
                if (this.hour == 0) {
                    this.hour = HOURS_IN_HALF_DAY
                }
            }
            updateAmPmControl()
        }
        hourNumberPicker.value = this.hour

        // Rounds down to the quarter hour, so 50 minutes gives index 3, shown as 45. The modulo
        // keeps the index within the four positions.
        minuteNumberPicker.value = (minute / 15) % (minuteNumberPicker.maxValue + 1);

        onTimeChanged()
    }

    /**
     * Minutes since midnight; for example, 15:45 gives 15 × 60 + 45 = 945.
     */
    val minutesOfDay: Int
        get() {
            return hour * MINUTES_IN_HOUR + minute
        }

    /**
     * @return true if this is in 24 hour view else false.
     */
    val is24Hour: Boolean
        get() = is24HourView

    /**
     * Sets the hour range for the current mode and chooses between two-digit labels and plain
     * numbers.
     */
    private fun updateHourControl() {
        if (is24Hour) {
            // 'k' means 1-24 hour
            if (hourFormat == 'k') {
                hourNumberPicker.minValue = 1
                hourNumberPicker.maxValue = 24
            } else {
                hourNumberPicker.minValue = 0
                hourNumberPicker.maxValue = 23
            }
        } else {
            // 'K' means 0-11 hour
            if (hourFormat == 'K') {
                hourNumberPicker.minValue = 0
                hourNumberPicker.maxValue = HOURS_IN_HALF_DAY - 1
            } else {
                hourNumberPicker.minValue = 1
                hourNumberPicker.maxValue = HOURS_IN_HALF_DAY
            }
        }
        hourNumberPicker.setFormatter(
            if (hourWithTwoDigit) {
                TwoDigitFormatter()
            } else {
                null
            }
        )
    }

    private fun onTimeChanged() {
        // In AM/PM mode, value % 12 maps 12 to 0 before the half is added: 12 AM gives 0, 12 PM
        // gives 12 and 3 PM gives 15.
        hour = if (is24Hour) hourNumberPicker.value else hourNumberPicker.value % HOURS_IN_HALF_DAY + if (isAm) 0 else HOURS_IN_HALF_DAY
        minute = minuteNumberPicker.value * 15
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    private fun updateAmPmControl() {
        if (is24Hour) {
            amPmPicker.visibility = View.GONE
        } else {
            // Calendar.AM and Calendar.PM are 0 and 1, matching the picker's range and the order
            // of amPmStrings.
            val index = if (isAm) Calendar.AM else Calendar.PM
            amPmPicker.value = index
            amPmPicker.visibility = View.VISIBLE
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * Set the divider text for the hour/minute separator.
     */
    private fun setDividerText() {
        // Asks the locale for an hour–minute pattern and takes the text between the last hour
        // letter and the following 'm'; for "h:mm a" that is ":". When no 'm' follows, only the
        // single character after the hour letter is used.
        val skeleton = if (is24HourView) "Hm" else "hm"
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
        var index = pattern.lastIndexOf('H')
        if (index == -1) {
            // Also try lowercase 'h'
            index = pattern.lastIndexOf('h')
        }
        val dividerText: String
        if (index == -1) {
            // No 'h' or 'H', just use the default
            dividerText = ":"
        } else {
            val minuteIndex = pattern.indexOf('m', index + 1)
            if (minuteIndex == -1) {
                dividerText = pattern[index + 1].toString()
            } else {
                dividerText = pattern.substring(index + 1, minuteIndex)
            }
        }
        divider.text = dividerText
    }

    private class TwoDigitFormatter : NumberPicker.Formatter {
        private val builder = StringBuilder()
        private var formatter: Formatter? = null
        private val args = arrayOfNulls<Any>(1)

        init {
            val locale = Locale.getDefault()
            init(locale)
        }

        private fun init(locale: Locale) {
            formatter = createFormatter(locale)
        }

        /**
         * The Formatter appends to builder, so the builder is cleared first; %02d pads 7 to "07".
         */
        override fun format(value: Int): String {
            args[0] = value
            builder.delete(0, builder.length)
            formatter!!.format("%02d", *args)
            return formatter.toString()
        }

        private fun createFormatter(locale: Locale): Formatter? {
            return Formatter(builder, locale)
        }
    }

    private class MinuteDigitFormatter(private val step: Int) : NumberPicker.Formatter {
        private val builder = StringBuilder()
        private var formatter: Formatter? = null

        init {
            val locale = Locale.getDefault()
            init(locale)
        }

        private fun init(locale: Locale) {
            formatter = createFormatter(locale)
        }

        /**
         * Shows the position times step, so with a step of 15, position 3 reads "45".
         */
        override fun format(value: Int): String {
            builder.delete(0, builder.length)
            formatter!!.format("%02d", value * step)
            return formatter.toString()
        }

        private fun createFormatter(locale: Locale): Formatter? {
            return Formatter(builder, locale)
        }
    }

    /**
     * Hides and disables the picker's inner EditText so values change only by scrolling. Returns
     * that EditText, or null if the picker has none.
     */
    private fun disableEdit(numberPicker: NumberPicker): EditText? {
        for (child in numberPicker.children) {
            if (child is EditText) {
                child.isFocusable = false
                child.visibility = INVISIBLE
                child.inputType = InputType.TYPE_NULL
                return child
            }
        }
        return null
    }

    companion object {

        private const val HOURS_IN_HALF_DAY = 12
        private const val MINUTES_IN_HOUR = 60
    }
}
