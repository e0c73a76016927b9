/*
 * Lets the user choose how many minutes before a schedule's departure to be reminded, then
 * schedules an exact wake-up alarm that broadcasts the intent built by ReminderReceiver.create.
 * onCreate reads the stop and schedule from the arguments and builds the adapter over the
 * reminder_values offsets. onCreateDialog builds the view and, once the dialog is shown,
 * preselects an offset through selectBestCandidate. Location callbacks and time broadcasts rerun
 * that selection and refresh the summary line. The OK button checks notification permission first,
 * then alarm permission, and only then sets the alarm; a granted notification result reruns the
 * same click.
 */
package net.garvotia.reminders.ui

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.AlarmManagerCompat
import androidx.core.content.getSystemService
import androidx.fragment.app.DialogFragment
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Arrays
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import net.garvotia.R
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.system.LocationRepository
import net.garvotia.reminders.system.ReminderReceiver
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.stops.data.model.Stop
import timber.log.Timber

/**
 * Reminder creation dialog fragment.
 */
class ScheduleReminderDialogFragment : DialogFragment(), LocationListener,
    GoogleApiClient.ConnectionCallbacks {

    /**
     * Set from the arguments in onCreate; its coordinates drive the distance estimate, and it is
     * passed with the schedule to ReminderReceiver.create.
     */
    private lateinit var stop: Stop
    private lateinit var schedule: Schedule
    private lateinit var summary: TextView
    private lateinit var message: TextView
    private lateinit var reminderAdapter: ReminderAdapter
    private lateinit var timeFormat: DateFormat
    /**
     * Real-time departure, fixed once in onCreate; every reminder time is this value minus the
     * selected number of minutes.
     */
    private lateinit var departure: Date
    private lateinit var gridView: GridView
    /**
     * -1 equals AdapterView.INVALID_POSITION and means the user has not tapped an offset; once a
     * tap sets it, location no longer picks the selection.
     */
    private var userSelectionPosition = -1
    /**
     * Last location from onLocationChanged, kept so the time receiver can repeat the
     * distance-based choice; null means the default position is used.
     */
    private var currentLocation: Location? = null
    /**
     * Captured in the show listener so a permission result arriving later can complete the click
     * and dismiss the dialog.
     */
    private var displayedDialogInterface: DialogInterface? = null
    private lateinit var positiveButton: Button
    /**
     * Minute offsets from resources; getBestCandidateByDistance binary-searches them, which needs
     * ascending order.
     */
    private lateinit var values: IntArray
    private lateinit var locationRepository: LocationRepository

    /**
     * Read when the dialog is shown, because onTooLate can run before positiveButton has been
     * assigned.
     */
    private var isTooLate = false

    /**
     * On each minute tick or clock or timezone change, the adapter redraws and the selection and
     * summary are recomputed with the last known location.
     */
    private val intentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reminderAdapter.notifyDataSetChanged()
            gridView.setItemChecked(selectBestCandidate(currentLocation), true)
            setSummary()
        }
    }

    private val intentFilter: IntentFilter

    /**
     * The filter is built once per instance and reused on every resume.
     */
    init {
        intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_TIME_TICK)
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws without arguments, and the !! calls throw if either key is
        // missing, so instances must come from create.
        val args = requireArguments()
        stop = args.getParcelable(KEY_STOP)!!
        schedule = args.getParcelable(KEY_SCHEDULE)!!

        departure = schedule.getDepartureWithRealTime()
        values = resources.getIntArray(R.array.reminder_values)
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity)
        // The adapter receives the departure time in milliseconds together with the offsets.
        reminderAdapter = ReminderAdapter(requireContext(), departure.time, values)
        locationRepository = LocationRepository(requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so time updates are handled only
        // while the fragment is resumed.
        requireActivity().registerLocalReceiver(intentReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().unregisterLocalReceiver(intentReceiver)
    }

    override fun onConnected(connectionHint: Bundle?) {
        Timber.d("onConnected")
        // Connection callbacks can arrive after the fragment is detached; the null check comes
        // first because requireActivity would throw.
        if (activity != null && !requireActivity().isFinishing) {
            if (PermissionUtils.checkLocationPermission(activity)) {
                // The last known location is used only with location permission, and it goes
                // through onLocationChanged like any live update.
                locationRepository.getLastKnownLocation()?.let { onLocationChanged(it) }
            }
        }
    }

    override fun onConnectionSuspended(i: Int) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the notification request issued in onPositiveButtonClick; the alarm request
        // uses code 2 and has no branch here.
        when (requestCode) {
            1 -> {
                // If still denied, the user is offered the app settings screen; if granted, the
                // click is rerun and moves on to the alarm check.
                if(!PermissionUtils.checkNotificationPermission(requireActivity())) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.ui_permission_notification_enable_dialog_title)
                        .setMessage(R.string.ui_permission_notification_enable_dialog_message)
                        .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { _, _ ->
                            PermissionUtils.startApplicationDetailsSettings(
                                requireActivity()
                            )
                        }
                        .setNegativeButton(R.string.ui_permission_enable_dialog_cancel) { _, _ -> }
                        .show()
                } else {
                    onPositiveButtonClick(displayedDialogInterface)
                }
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        Timber.d("onLocationChanged $location")
        // gridView is lateinit and assigned in createView, so updates are ignored while the
        // fragment is not added.
        if (!isAdded) return

        currentLocation = location
        gridView.setItemChecked(selectBestCandidate(location), true)
        setSummary()
    }

    @SuppressLint("InflateParams")
    fun createView(): View {
        val inflater = LayoutInflater.from(activity)
        // A null parent is passed because the alert dialog builder hosts the view itself.
        val view = inflater.inflate(R.layout.dialog_reminder, null)

        val timeStr = timeFormat.format(departure)
        val title = SpannableStringBuilder(FormatUtils.formatTimeAmPm(requireContext(), timeStr))

        // If departure is not today.
        if (!DateUtils.isToday(departure.time)) {
            val dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity)
            title.append(" ")
                .append(getString(R.string.ui_reminder_onDate_format, dateFormat.format(departure)))
        }
        (view.findViewById<View>(android.R.id.title) as TextView).text = title

        // These views are assigned only here; setSummary and onTooLate use them, so createView
        // must run before either.
        summary = view.findViewById(android.R.id.summary)
        message = view.findViewById(android.R.id.message)
        gridView = view.findViewById(R.id.gridview)

        gridView.adapter = reminderAdapter
        // A tap records the position, which then takes precedence over location in
        // selectBestCandidate.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            userSelectionPosition = position
            setSummary()
        }

        setSummary()

        return view
    }

    /**
     * Shows the reminder time for the checked offset and hides the line when nothing is checked;
     * for example, a 14:30 departure with 10 checked reads as remind me at 14:20.
     */
    private fun setSummary() {
        val checked = gridView.checkedItemPosition
        if (checked != AdapterView.INVALID_POSITION) {
            // The adapter's items must be Int minute offsets for this cast to succeed.
            val delay = gridView.getItemAtPosition(checked) as Int
            val date = Date(departure.time - TimeUnit.MINUTES.toMillis(delay.toLong()))
            val timeStr = timeFormat.format(date)
            val title = FormatUtils.formatTimeAmPm(requireContext(), timeStr)
            summary.text = TextUtils.concat(
                    getString(R.string.ui_reminder_remindMeAt),
                    " ",
                title
            )
            summary.visibility = View.VISIBLE
        } else {
            summary.visibility = View.GONE
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(createView())
            .setPositiveButton(android.R.string.ok) { dialogInterface, id -> }
            .setNegativeButton(android.R.string.cancel) { dialogInterface, which ->
                dialogInterface.dismiss()
            }
            .create()

        // Buttons exist only once the dialog is shown, so the positive button is fetched and
        // configured here.
        dialog.setOnShowListener { dialogInterface ->
            displayedDialogInterface = dialogInterface
            positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
            positiveButton.isEnabled = !isTooLate
            positiveButton.setOnClickListener { onPositiveButtonClick(dialogInterface) }
            // The first selection uses no location: the user's tap if there is one, otherwise the
            // middle default.
            gridView.setItemChecked(selectBestCandidate(null), true)
        }

        return dialog
    }

    /**
     * Checks notification permission, then alarm permission, and schedules only when both pass; di
     * is nullable because displayedDialogInterface may not be set yet.
     */
    private fun onPositiveButtonClick(di: DialogInterface?) {
        val checkNotificationPermission = PermissionUtils.checkNotificationPermission(requireActivity())
        val checkAlarmPermission = PermissionUtils.checkAlarmPermission(requireActivity())

        if (!checkNotificationPermission) {
            PermissionUtils.requestNotificationPermissions(
                this,
                1,
            )
        } else if (!checkAlarmPermission) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_permission_alarms_enable_dialog_title)
                .setMessage(R.string.ui_permission_alarms_enable_dialog_message)
                .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { _, _ ->
                    PermissionUtils.requestAlarmPermissions(
                        this,
                        2,
                    )
                }
                .setNegativeButton(R.string.ui_permission_enable_dialog_cancel) { _, _ -> }
                .show()
        } else {
            val checkedItemPosition = gridView.checkedItemPosition
            // With nothing checked the offset is 0, so the reminder fires at departure.
            val delay =
                if (checkedItemPosition == AdapterView.INVALID_POSITION) 0 else gridView.getItemAtPosition(
                    checkedItemPosition
                ) as Int

            createReminder(
                Date(departure.time - TimeUnit.MINUTES.toMillis(delay.toLong())),
            )

            // Logs the schedule and chosen offset after the alarm has been set.
            FirebaseEvents.logScheduleReminder(
                schedule,
                delay
            )

            di?.dismiss()
        }
    }

    private fun createReminder(
        date: Date
    ) {
        Timber.d("createReminder $date")

        val timeInMillis = date.time
        val intent = ReminderReceiver.create(
            requireContext(),
            stop,
            schedule
        )

        // A PendingIntent matches an existing one when the request code and the intent's filter
        // match, ignoring extras; FLAG_UPDATE_CURRENT then replaces those extras.
        val alarmIntent = PendingIntentCompat.getBroadcast(
            requireContext(),
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = requireContext().getSystemService<AlarmManager>()!!
        // RTC_WAKEUP uses wall-clock time and wakes the device; the exact, allow-while-idle
        // variant fires even in Doze.
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager, AlarmManager.RTC_WAKEUP,
            timeInMillis, alarmIntent
        )

        showToast(date, timeInMillis)
    }

    private fun showToast(date: Date, timeInMillis: Long) {
        val time = DateUtils.formatDateTime(activity, timeInMillis, DateUtils.FORMAT_SHOW_TIME)
        // The today check uses the reminder time rather than the departure, so a reminder set for
        // a late-night departure can still show a date.
        val text: String = if (DateUtils.isToday(date.time)) {
            getString(R.string.ui_reminder_created_time, time)
        } else {
            val dateText = DateUtils.formatDateTime(
                activity, timeInMillis,
                DateUtils.FORMAT_SHOW_DATE
            )
            getString(R.string.ui_reminder_created_date_time, dateText, time)
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the position to check: the distance estimate when nothing was tapped and a location
     * is known, otherwise the tap or the default, then moved down to an enabled position.
     */
    private fun selectBestCandidate(location: Location?): Int {
        var candidate: Int
        candidate = if (userSelectionPosition == AdapterView.INVALID_POSITION && null != location) {
            getBestCandidateByDistance(location)
        } else {
            // With no location, or after a tap, the position is the tap clamped to the last index,
            // or the middle default when nothing was tapped. Example: 8 values gives default 3, a
            // tap on 1 yields 1, a tap on 6 yields 6.
            val defaultPosition = values.size / 2 - 1
            if (userSelectionPosition == AdapterView.INVALID_POSITION) defaultPosition
            else userSelectionPosition.coerceAtMost(
                    values.size - 1,
                )
        }

        // Walks down to the nearest enabled position; for example, with 5 and 4 disabled and 3
        // enabled, 5 becomes 3. If nothing down to 0 is enabled, onTooLate runs.
        while (candidate > -1 && !reminderAdapter.isEnabled(candidate)) {
            candidate--
            if (candidate < 0) {
                onTooLate()
                break
            }
        }

        return candidate
    }

    /**
     * Estimates minutes needed to reach the stop at 12 minutes per kilometre plus 5; for example,
     * 1.5 km gives 1.5 × 12 + 5 = 23 minutes.
     */
    private fun getBestCandidateByDistance(location: Location): Int {
        val distanceInMeter = FloatArray(2)
        Location.distanceBetween(
            stop.latitude,
            stop.longitude,
            location.latitude,
            location.longitude,
            distanceInMeter
        )

        // distanceBetween stores the distance in meters at index 0 of the results array.
        val distanceInKilometer = distanceInMeter[0] / 1000
        val factor = 12f
        val estimatedTime =
            (distanceInKilometer * factor + 5).roundToInt()

        val index = Arrays.binarySearch(values, estimatedTime).let {
            if (it < 0) {
                // value not found, next list position returned.
                Math.abs(it)
            } else {
                it
            }
        }
        // Clamps the result to the last index when the estimate is beyond the largest offset.
        return index.coerceAtMost(values.size - 1)
    }

    /**
     * Replaces the grid with the message and disables OK; positiveButton is touched only if it is
     * initialized, and isTooLate covers the case where it is not.
     */
    private fun onTooLate() {
        isTooLate = true
        message.visibility = View.VISIBLE
        gridView.visibility = View.GONE
        if (::positiveButton.isInitialized) positiveButton.isEnabled = false
    }

    companion object {
        private const val KEY_STOP = "ScheduleReminderDialogFragment.STOP"
        private const val KEY_SCHEDULE = "ScheduleReminderDialogFragment.SCHEDULE"

        /**
         * Puts both objects in the arguments Bundle, which onCreate requires and which lets the
         * fragment be recreated with the same data.
         */
        fun create(
            stop: Stop,
            schedule: Schedule
        ): ScheduleReminderDialogFragment {
            val args = Bundle().apply {
                putParcelable(KEY_STOP, stop)
                putParcelable(KEY_SCHEDULE, schedule)
            }
            return ScheduleReminderDialogFragment().apply {
                arguments = args
            }
        }
    }
}
