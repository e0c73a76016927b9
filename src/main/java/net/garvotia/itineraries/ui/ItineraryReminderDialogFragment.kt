/*
 * Lets the user choose how many minutes before an itinerary's start to be reminded, then schedules
 * an exact alarm broadcast for that moment. onCreate reads the itinerary from the arguments and
 * builds the adapter from a resource array of minute offsets. onCreateDialog builds a grid whose
 * checked item drives the summary line. While the fragment is resumed, a receiver for minute ticks
 * and clock or time-zone changes refreshes which offsets the adapter enables and re-picks a
 * selection. The OK button checks notification permission and then alarm permission; only when
 * both are granted does it save the itinerary, set the alarm and show a toast or the first-time
 * onboarding.
 */
package net.garvotia.itineraries.ui

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.AlarmManagerCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import android.widget.Button

import net.garvotia.AppScope
import net.garvotia.R
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.launchAndForget
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.domain.ItineraryNotificationsManager
import net.garvotia.itineraries.domain.LocalItineraryManager
import net.garvotia.itineraries.system.ItineraryReminderReceiver
import net.garvotia.reminders.ui.ReminderAdapter

import timber.log.Timber

class ItineraryReminderDialogFragment : androidx.fragment.app.DialogFragment() {
    private lateinit var itinerary: Itinerary
    private lateinit var values: IntArray
    /**
     * Copied from the itinerary; every reminder time is this value minus the chosen offset in
     * minutes.
     */
    private var startTime: Long = -1

    private lateinit var positiveButton: Button
    private lateinit var summary: TextView
    private lateinit var gridView: GridView
    private lateinit var reminderAdapter: ReminderAdapter
    private lateinit var timeFormat: DateFormat
    /**
     * Captured when the dialog is shown, so a permission result arriving later can finish the
     * click and dismiss the same dialog.
     */
    private var displayedDialogInterface: DialogInterface? = null


    /**
     * Stays -1 until the user taps an option; selectBestCandidate starts from it on every refresh,
     * so a tick keeps the user's choice when it is still enabled.
     */
    private var userSelectionPosition = -1
    private var isTooLate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        itinerary = args.getParcelable(ITINERARY)!!
        startTime = itinerary.startTime

        values = resources.getIntArray(R.array.reminder_values)
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity)
        // The adapter gets the start time and the offsets; its isEnabled answer decides which
        // options selectBestCandidate may check.
        reminderAdapter = ReminderAdapter(requireContext(), startTime, values);
    }

    override fun onResume() {
        super.onResume()

        val activity = requireActivity()
        // Registered only while resumed and removed in onPause, so every registration has a
        // matching unregister. ACTION_TIME_TICK reaches only receivers registered at runtime like
        // this one.
        activity.registerReceiver(intentReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()

        val activity = requireActivity()
        activity.unregisterReceiver(intentReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the request made for notifications in onPositiveButtonClick; no other code is
        // handled here.
        if (requestCode == 1) {
            val activity = requireActivity()
            // If notifications are still denied, the user is sent towards the app's settings. If
            // they were granted, the click is replayed so the reminder is made without a second
            // tap.
            if (!PermissionUtils.checkNotificationPermission(activity)) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.ui_permission_notification_enable_dialog_title)
                    .setMessage(R.string.ui_permission_notification_enable_dialog_message)
                    .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { di, which ->
                        PermissionUtils.startApplicationDetailsSettings(requireActivity())
                    }
                    .setNegativeButton(R.string.ui_permission_enable_dialog_cancel) { di, which ->
                        // Do nothing
                    }
                    .show()
            } else {
                // This can be null if the dialog was never shown; the reminder is still created,
                // but the safe call then skips the dismiss.
                onPositiveButtonClick(displayedDialogInterface)
            }
        }
    }

    fun createView(): View {
        val layoutInflater = LayoutInflater.from(activity)
        // Inflated with no parent because the builder attaches the view itself.
        val v = layoutInflater.inflate(
            R.layout.dialog_reminder,
            null
        )

        val title = v.findViewById<TextView>(android.R.id.title)
        title.setText(R.string.ui_reminder_created_title)

        summary = v.findViewById<TextView>(android.R.id.summary)

        val gridView = v.findViewById<GridView>(R.id.gridview)
        gridView.adapter = reminderAdapter
        gridView.setOnItemClickListener { parent, view, position, id ->
            userSelectionPosition = position
            setSummary()
        }
        // The first selection is checked here. When no option is enabled, selectBestCandidate has
        // already run onTooLate and returns -1.
        gridView.setItemChecked(selectBestCandidate(), true)
        this.gridView = gridView

        setSummary()
        return v
    }

    private fun setSummary() {
        val checkedPosition = gridView.checkedItemPosition
        if (checkedPosition != GridView.INVALID_POSITION) {
            val time = gridView.getItemAtPosition(checkedPosition) as Int
            // The cast relies on the adapter returning minute offsets as Int. With a start at
            // 10:00 and an offset of 15, the date is 9:45 and the summary reads the remind-me text
            // followed by 9:45.
            val date = Date(startTime - TimeUnit.MINUTES.toMillis(time.toLong()))
            summary.text =
                TextUtils.concat(
                    getString(R.string.ui_reminder_remindMeAt),
                    " ",
                    FormatUtils.formatTimeAmPm(requireContext(), timeFormat.format(date))
                )
            summary.visibility = View.VISIBLE
        } else {
            summary.visibility = View.GONE
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder's OK handler does nothing because the show listener replaces the button's
        // click listener. This skips the dialog's automatic dismiss, so the dialog stays open
        // while permissions are requested.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(createView())
            .setPositiveButton(android.R.string.ok) { di, which ->
                // Do nothing
            }
            .setNegativeButton(android.R.string.cancel) { di, which ->
                di.dismiss()

                // Cancelling still gives the onboarding its one showing, with no reminder time.
                showNotificationOnboarding(null)
            }
            .create()

        dialog.setOnShowListener { di ->
            displayedDialogInterface = di

            // The button is looked up in the show listener because the dialog only creates its
            // buttons once shown.
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.isEnabled = !isTooLate

            positiveButton.setOnClickListener {
                onPositiveButtonClick(di)
            }
        }
        return dialog
    }

    private fun onPositiveButtonClick(di: DialogInterface?) {
        val notificationsGranted = PermissionUtils.checkNotificationPermission(requireActivity())
        val alarmGranted = PermissionUtils.checkAlarmPermission(requireActivity())
        // Notifications are checked first; alarm permission is asked for only once notifications
        // are allowed, under request code 2.
        if (!notificationsGranted) {
            PermissionUtils.requestNotificationPermissions(this, 1)
        } else if (!alarmGranted) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_permission_alarms_enable_dialog_title)
                .setMessage(R.string.ui_permission_alarms_enable_dialog_message)
                .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { di, which ->
                    PermissionUtils.requestAlarmPermissions(this, 2)
                }
                .setNegativeButton(R.string.ui_permission_enable_dialog_cancel) { di, which ->
                    // Do nothing
                }
                .show()
        } else {
            val checkedPosition = gridView.checkedItemPosition
            // With nothing checked, the offset is 0, so the alarm fires at the itinerary's start
            // time itself.
            val time = if (checkedPosition == GridView.INVALID_POSITION) {
                0
            } else {
                gridView.getItemAtPosition(checkedPosition) as Int
            }
            createReminder(Date(startTime - TimeUnit.MINUTES.toMillis(time.toLong())))
            // The chosen offset in minutes is logged with the itinerary.
            FirebaseEvents.logItineraryReminder(itinerary, time)
            di?.dismiss()
        }
    }

    private fun createReminder(date: Date) {
        Timber.d("createReminder $date")

        // The dialog is dismissed right after this, which cancels its own scope, maybe before the
        // save has run; the reminder reads the trip back when it fires, so the app's scope saves it.
        val appContext = requireContext().applicationContext
        AppScope.launchAndForget {
            LocalItineraryManager.saveItinerary(appContext, itinerary)
        }

        val reminderTime: Long = date.time
        val context = requireContext()
        val i = ItineraryReminderReceiver.createReminder(context, itinerary)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent whose intent
        // matches this one and updates its extras. Setting an alarm with that same PendingIntent
        // then replaces the earlier alarm.
        val pendingIntent = PendingIntentCompat.getBroadcast(
            context, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am: AlarmManager =
            requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. The exact,
        // allow-while-idle form fires even in Doze.
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, reminderTime, pendingIntent)
        // The PendingIntent is handed over with the itinerary id, so the alarm can be tracked
        // under that id.
        ItineraryNotificationsManager(context).registerAlarm(itinerary.id, pendingIntent)
        showToast(date, reminderTime)
    }

    private fun showToast(date: Date, reminderTime: Long) {
        val time: String = DateUtils.formatDateTime(
            activity,
            reminderTime,
            DateUtils.FORMAT_SHOW_TIME
        )
        // A reminder today shows only the time; any other day shows the date and the time.
        val text: String = if (DateUtils.isToday(date.getTime())) {
            getString(R.string.ui_reminder_created_time, time)
        } else {
            getString(
                R.string.ui_reminder_created_date_time,
                DateUtils.formatDateTime(activity, reminderTime, DateUtils.FORMAT_SHOW_DATE),
                time
            )
        }

        // The first time, the onboarding screen, which is given the formatted time, takes the
        // place of the toast.
        if (!showNotificationOnboarding(time)) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showNotificationOnboarding(reminderTime: String?): Boolean {
        val stateHelper = StateHelper(requireContext())
        if (!stateHelper.isItineraryOnboardingShown()) {
            // The flag is set before launching, so the onboarding opens at most once, whichever
            // path calls this first.
            stateHelper.setItineraryOnboardingShown(true)
            val i = ItineraryNotifOnboardingActivity.create(requireActivity(), reminderTime)
            requireActivity().startActivity(i)
            requireActivity()
                .overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            return true
        }
        return false
    }

    private fun selectBestCandidate(): Int {
        val defaultItem = values.size / 2 - 1
        val maxValue = values.size - 1

        // Starts at the user's own pick (capped to the last index), or at the middle-minus-one
        // option if there is none, then walks down to the nearest enabled option. With six
        // values the default is index 2; a user pick of 4 starts the search at 4.
        var itemPosToTest = if (userSelectionPosition < 0) defaultItem else userSelectionPosition.coerceAtMost(maxValue)
        // The loop walks down through the indices until isEnabled is true. With one offset or
        // none, the default index is -1, so the loop is skipped and -1 is returned without calling
        // onTooLate.
        while (itemPosToTest > -1) {
            if (reminderAdapter.isEnabled(itemPosToTest)) {
                break
            } else {
                itemPosToTest--
                if (itemPosToTest < 0) {
                    // Every index from the start down to 0 was disabled, so no reminder time
                    // remains before the start.
                    onTooLate()
                    break
                }
            }
        }

        // This is -1 whenever no option could be chosen.
        return itemPosToTest
    }

    private fun onTooLate() {
        showNotificationOnboarding(null)
        // Closes this dialog; the onboarding was already started without a reminder time.
        dismiss()
    }

    private val intentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each tick or clock change lets the adapter re-evaluate which offsets are enabled.
            // The selection is then re-picked and the summary is redrawn.
            reminderAdapter.notifyDataSetChanged()
            gridView.setItemChecked(selectBestCandidate(), true)
            setSummary()
        }
    }

    private val intentFilter = IntentFilter().apply {
        addAction(Intent.ACTION_TIME_TICK)
        addAction(Intent.ACTION_TIMEZONE_CHANGED)
        addAction(Intent.ACTION_TIME_CHANGED)
    }

    companion object {
        /**
         * The argument key is prefixed with the class name so it cannot clash with other entries
         * in the bundle.
         */
        private const val ITINERARY = "ItineraryReminderDialogFragment.ITINERARY"

        /**
         * The itinerary travels in the fragment arguments, which survive recreation; onCreate
         * reads it back from there.
         */
        fun create(itinerary: Itinerary): ItineraryReminderDialogFragment {
            val f = ItineraryReminderDialogFragment()
            val b = Bundle().apply {
                putParcelable(ITINERARY, itinerary)
            }
            f.arguments = b
            return f
        }
    }
}
