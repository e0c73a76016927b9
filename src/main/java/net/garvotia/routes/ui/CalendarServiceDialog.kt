/*
 * Shows a month calendar for one route, starting on a given date, and hands the date the user
 * confirms to the hosting activity. The route id and date come in through the argument bundle that
 * create fills. onCreateDialog wires the previous/next buttons and the date and month listeners
 * before it sets the starting date. On each month change the month label is reformatted and the
 * service data for that month is loaded through CalendarDatabaseGateway and passed to the view.
 */
package net.garvotia.routes.ui

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Date
import net.garvotia.R
import net.garvotia.core.domain.capitalizeFirstLetter
import net.garvotia.core.domain.execute
import net.garvotia.routes.data.database.CalendarDatabaseGateway
import timber.log.Timber

class CalendarServiceDialog : DialogFragment() {

    interface Callback {
        fun onDateSelected(date: Date)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws if the fragment was made without create, and the cast below
        // throws if the date is missing.
        val routeId = requireArguments().getLong(ARG_ROUTE_ID)
        val date = requireArguments().getSerializable(ARG_DATE) as Date

        val dialogView = createView()

        val calendarView: CalendarView = dialogView.findViewById(R.id.calendarView)
        val labelMonth: TextView = dialogView.findViewById(R.id.calendarLabelMonth)
        val labelDay: TextView = dialogView.findViewById(R.id.calendarLabelDay)
        val buttonPrevious = dialogView.findViewById<View>(R.id.calendarButtonPrevious)
        val buttonNext = dialogView.findViewById<View>(R.id.calendarButtonNext)

        buttonPrevious.setOnClickListener { calendarView.previousMonth() }
        buttonNext.setOnClickListener { calendarView.nextMonth() }

        // Updates only the day label; the service data changes only when the month listener runs.
        calendarView.setOnDateChangedListener { d -> labelDay.text = formatDate(d) }
        // Each month change sets a fresh month label and starts a new service load for that month.
        calendarView.setOnMonthChangedListener { d ->
            labelMonth.text = formatMonth(d)
            loadCalendar(calendarView, routeId, d)
        }

        // Set after the listeners are attached, so any callbacks the view fires for the starting
        // date reach the labels and the loader.
        calendarView.date = date

        return MaterialAlertDialogBuilder(requireContext())
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (activity as? Callback)?.onDateSelected(calendarView.date)
                dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun createView(): ViewGroup {
        // Inflated with no parent because the dialog builder attaches the view itself.
        return LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_service_calendar, null, false) as ViewGroup
    }

    private fun formatDate(date: Date): String {
        val formattedDate = DateUtils.formatDateTime(
            activity, date.time,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL
        )
        return formattedDate.capitalizeFirstLetter()
    }

    private fun formatMonth(date: Date): String {
        // FORMAT_NO_MONTH_DAY drops the day number, so the label names the month rather than one
        // date.
        val formattedDate = DateUtils.formatDateTime(
            activity, date.time,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY
        )
        return formattedDate.capitalizeFirstLetter()
    }

    private fun loadCalendar(view: CalendarView, routeId: Long, date: Date) {
        Timber.d("loadCalendar $date")
        // A new gateway is made for every load. On failure the error is only logged and the view
        // keeps whatever services it had before.
        val calendarGateway = CalendarDatabaseGateway()
        execute(
            { calendarGateway.select(routeId, date) },
            { view.setServices(it) },
            { Timber.e(it, "loadCalendar ${it.message}") }
        )
    }

    companion object {
        private const val ARG_ROUTE_ID = "CalendarServiceDialog.ROUTE_ID"
        private const val ARG_DATE = "CalendarServiceDialog.DATE"

        /**
         * Keeps both values in the fragment arguments rather than in fields, so the framework
         * restores them when it recreates the dialog.
         */
        fun create(routeId: Long, date: Date): CalendarServiceDialog {
            val args: Bundle = Bundle().apply {
                putLong(ARG_ROUTE_ID, routeId)
                putSerializable(ARG_DATE, date)
            }
            return CalendarServiceDialog().apply { arguments = args }
        }
    }
}
