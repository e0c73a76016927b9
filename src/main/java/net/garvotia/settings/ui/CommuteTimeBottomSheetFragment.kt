/*
 * Shows a bottom sheet that edits a TimeSlot passed in arguments by add or edit, which differ only
 * in the title. The time picker is filled from the slot's minute of day and the day picker from
 * its day mask. Confirming builds a new slot with the same id and sends it to the target fragment
 * with RESULT_OK, then dismisses the sheet. Cancelling sends RESULT_CANCELED with no data. The
 * target reads the slot back with getTimeSlot.
 */
package net.garvotia.settings.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import net.garvotia.R
import net.garvotia.settings.data.model.TimeSlot

/**
 * Picks the time and days of a commute time slot, and hands it to the target fragment.
 */
class CommuteTimeBottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_commute_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = requireArguments()
        // The arguments must come from newInstance; the !! throws when there is no slot.
        val timeSlot: TimeSlot = arguments.getParcelable(TIME_SLOT)!!

        // TITLE holds a string resource id, not text.
        view.findViewById<TextView>(android.R.id.title).setText(arguments.getInt(TITLE))

        val timePickerView = view.findViewById<TimePickerView>(R.id.timePicker)
        timePickerView.setIs24Hour(DateFormat.is24HourFormat(requireContext()))
        // Splits minutes since midnight into hour and minute: 450 gives 7 and 30.
        timePickerView.setTime(timeSlot.minuteOfDay / 60, timeSlot.minuteOfDay % 60)

        val weekDayPickerView = view.findViewById<WeekDayPickerView>(R.id.weekDays)
        weekDayPickerView.setDayMask(timeSlot.dayMask)

        view.findViewById<View>(android.R.id.button1).setOnClickListener {
            // The id is kept, so an edited slot replaces the one it comes from.
            val result = TimeSlot(weekDayPickerView.dayMask, timePickerView.minutesOfDay, timeSlot.id)
            sendResult(Activity.RESULT_OK, Intent().putExtra(TIME_SLOT, result))
            dismiss()
        }
    }

    /**
     * Cancelling covers a back press or a tap outside the sheet; the null data makes getTimeSlot
     * return null.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        sendResult(Activity.RESULT_CANCELED, null)
    }

    private fun sendResult(resultCode: Int, data: Intent?) {
        // Delivers the result directly to the target fragment; when no target is set, nothing is
        // delivered.
        @Suppress("DEPRECATION")
        targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
    }

    companion object {
        private const val TIME_SLOT = "CommuteTimeBottomSheetFragment.TIME_SLOT"
        private const val TITLE = "CommuteTimeBottomSheetFragment.TITLE"

        fun add(timeSlot: TimeSlot) = newInstance(timeSlot, R.string.ui_settings_commute_add)

        fun edit(timeSlot: TimeSlot) = newInstance(timeSlot, R.string.ui_settings_commute_edit)

        private fun newInstance(timeSlot: TimeSlot, title: Int) = CommuteTimeBottomSheetFragment().apply {
            arguments = bundleOf(TIME_SLOT to timeSlot, TITLE to title)
        }

        /**
         * Returns null for a cancelled result or for an Intent without the slot extra.
         */
        fun getTimeSlot(data: Intent?): TimeSlot? = data?.getParcelableExtra(TIME_SLOT)
    }
}
