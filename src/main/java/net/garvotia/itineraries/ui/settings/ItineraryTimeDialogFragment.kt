/*
 * Lets the user choose when an itinerary request applies: depart at a date and time, arrive by
 * one, or the last trip available. The chosen day is held in currentDate, seeded from the request,
 * changed by the arrows or a date picker, and relabelled by onDateChanged after each change, while
 * hour and minute live only in the TimePicker. The toggle group's listener shows or hides the date
 * and time controls for each mode. onPrimaryButtonClick writes the mode flags, the combined time
 * and isNow back into the request, then calls applyAndDismiss.
 */
package net.garvotia.itineraries.ui.settings

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButtonToggleGroup

import java.util.Calendar
import java.util.Date

import net.garvotia.R
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.itineraries.data.model.ItineraryRequest

class ItineraryTimeDialogFragment : BaseItinerarySettingsDialogFragment() {

    /**
     * Only the day part matters when saving, because onPrimaryButtonClick replaces its hour and
     * minute with the picker's.
     */
    private var currentDate: Date = Date()

    private lateinit var resetNowButton: View
    private lateinit var dateBar: View
    private lateinit var previous: ImageView
    private lateinit var dateTextView: TextView
    private lateinit var timePicker: TimePicker
    private lateinit var lastItineraryView: View
    private lateinit var quantumGroup: MaterialButtonToggleGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onViewCreated, so the date label and the time picker start from the
        // request's time rather than the field's initial now.
        currentDate = itineraryRequest.time
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        return layoutInflater.inflate(R.layout.dialog_itinerary_time, container, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetNowButton = view.findViewById(R.id.resetNow)
        dateBar = view.findViewById(R.id.itineraryDateBar)
        previous = view.findViewById(R.id.itineraryDatePrevious)
        dateTextView = view.findViewById(R.id.itineraryDate)
        timePicker = view.findViewById(R.id.timePicker)
        lastItineraryView = view.findViewById(R.id.lastAvailableTransit)
        quantumGroup = view.findViewById(R.id.quantum)

        resetNowButton.setOnClickListener {
            onResetDateTime()
        }
        view.findViewById<View>(R.id.itineraryDateNext).setOnClickListener { onDateIncrement() }
        previous.setOnClickListener { onDateDecrement() }
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month passes through
        // without an offset.
        dateTextView.setOnClickListener {
            val calendar: Calendar = Calendar.getInstance()
            calendar.setTime(currentDate)
            DatePickerDialog(
                requireContext(), ::setDate,
                calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]
            ).show()
        }
        // This has to run after the view fields above are assigned, since it writes to
        // dateTextView and previous.
        onDateChanged()

        val calendar: Calendar = Calendar.getInstance()
        calendar.setTime(currentDate)

        timePicker.setIs24HourView(DateFormat.is24HourFormat(activity))
        timePicker.currentHour = calendar[Calendar.HOUR_OF_DAY]
        timePicker.currentMinute = calendar[Calendar.MINUTE]

        // The listener is added before the check calls below so the initial selection also sets
        // the visibilities. Uncheck events are ignored, so only the newly checked button drives
        // the layout. INVISIBLE hides a view but keeps its space in the layout.
        quantumGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                when (checkedId) {
                    R.id.quantumArriveBy, R.id.quantumDepartAt -> {
                        dateBar.visibility = View.VISIBLE
                        timePicker.visibility = View.VISIBLE
                        lastItineraryView.visibility = View.INVISIBLE
                        resetNowButton.visibility = View.VISIBLE
                    }
                    R.id.quantumLast -> {
                        dateBar.visibility = View.INVISIBLE
                        timePicker.visibility = View.INVISIBLE
                        lastItineraryView.visibility = View.VISIBLE
                        resetNowButton.visibility = View.INVISIBLE
                    }
                    else -> throw IllegalArgumentException()
                }
            }
        }

        // isLastTrip is tested first because saving in last mode sets isArriveBy as well.
        if (itineraryRequest.isLastTrip) {
            quantumGroup.check(R.id.quantumLast)
        } else if (itineraryRequest.isArriveBy) {
            quantumGroup.check(R.id.quantumArriveBy)
        } else {
            quantumGroup.check(R.id.quantumDepartAt)
        }

    }

    override fun onBottomSheetBehaviorReady(bottomSheetBehavior: BottomSheetBehavior<*>) {
        super.onBottomSheetBehaviorReady(bottomSheetBehavior)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun onResetDateTime() {
        // Reset returns to depart-at mode and moves both currentDate and the picker to the present
        // minute, so saving right away yields isNow true.
        quantumGroup.check(R.id.quantumDepartAt)

        val calendar: Calendar = Calendar.getInstance()
        currentDate = calendar.time
        timePicker.setCurrentHour(calendar[Calendar.HOUR_OF_DAY])
        timePicker.setCurrentMinute(calendar[Calendar.MINUTE])
        onDateChanged()
    }

    /**
     * The Calendar starts at the present moment and only year, month and day are replaced, so
     * currentDate briefly carries today's clock time, which is overwritten on save.
     */
    private fun setDate(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar: Calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        currentDate = calendar.time
        onDateChanged()
    }

    private fun onDateIncrement() {
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTime(currentDate)
        // Adding to DAY_OF_YEAR rolls over month and year ends, so the last day of a year plus one
        // becomes the first day of the next.
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        currentDate = calendar.time
        onDateChanged()
    }

    private fun onDateDecrement() {
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTime(currentDate)
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        currentDate = calendar.time
        onDateChanged()
    }

    /**
     * Only on today is the previous arrow disabled and greyed, which stops the arrows from
     * stepping into the past. The other two branches re-enable it and clear the filter.
     */
    private fun onDateChanged() {
        if (DateUtils.isToday(currentDate.time)) {
            dateTextView.setText(R.string.ui_datetime_today)
            previous.isEnabled = false
            previous.setColorFilter(Color.LTGRAY)
        } else if (CalendarUtils.isTomorrow(currentDate)) {
            dateTextView.setText(R.string.ui_datetime_tomorrow)
            previous.isEnabled = true
            previous.colorFilter = null
        } else {
            val dateText: String = DateUtils.formatDateTime(
                activity, currentDate.time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL
            )
            dateTextView.text = dateText
            previous.isEnabled = true
            previous.colorFilter = null
        }
    }

    override fun onPrimaryButtonClick() {
        // Each mode sets both flags, so leftovers from an earlier mode never remain. Last mode
        // also counts as arrive-by.
        val checkedButtonId = quantumGroup.checkedButtonId

        when (checkedButtonId) {
            R.id.quantumArriveBy -> {
                itineraryRequest.isArriveBy = true
                itineraryRequest.isLastTrip = false
            }
            R.id.quantumDepartAt -> {
                itineraryRequest.isArriveBy = false
                itineraryRequest.isLastTrip = false
            }
            R.id.quantumLast -> {
                itineraryRequest.isArriveBy = true
                itineraryRequest.isLastTrip = true
            }
            else -> throw IllegalArgumentException()
        }

        var isToday = true

        val calendar = Calendar.getInstance()
        // Last-trip time is built from the present moment, not currentDate. Saving at 22:15 gives
        // 03:00 on the following day with isNow false.
        if (checkedButtonId == R.id.quantumLast) {
            // Last trip: arrive by 3 AM the next day
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            calendar[Calendar.HOUR_OF_DAY] = 3
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            itineraryRequest.time = calendar.time
            itineraryRequest.isNow = false
        } else {
            // The clock's hour and minute are read before calendar.time is replaced by currentDate
            // below, so they can be compared with the picked values.
            val prevHour = calendar[Calendar.HOUR_OF_DAY]
            val prevMinute = calendar[Calendar.MINUTE]

            // Worked example: at 14:05 with today and 14:05 picked, isToday stays true and
            // depart-at gives isNow true. Picking 14:06, or another day, gives false. Arrive-by at
            // exactly 14:05 today also gives false because of the mode check.
            calendar.time = currentDate
            calendar[Calendar.HOUR_OF_DAY] = timePicker.currentHour
            calendar[Calendar.MINUTE] = timePicker.currentMinute
            
            // The request is "now" only if the chosen date and time match the current minute
            if (DateUtils.isToday(calendar.time.time)) {
                if (prevHour != calendar[Calendar.HOUR_OF_DAY] || prevMinute != calendar[Calendar.MINUTE]
                ) {
                    isToday = false
                }
            } else {
                isToday = false
            }
            itineraryRequest.time = calendar.time
            itineraryRequest.isNow = isToday && checkedButtonId == R.id.quantumDepartAt
        }

        applyAndDismiss()
    }

    companion object {

        /**
         * The base class receives this class so that it can build the fragment with the request
         * attached.
         */
        fun create(itineraryRequest: ItineraryRequest): BaseItinerarySettingsDialogFragment =
            BaseItinerarySettingsDialogFragment.create(
                itineraryRequest,
                ItineraryTimeDialogFragment::class.java
            )

        /**
         * Reads the edited request back from a result Intent through the base class helper.
         */
        fun getItineraryRequest(data: Intent) = BaseItinerarySettingsDialogFragment.getItineraryRequest(data)
    }
}
