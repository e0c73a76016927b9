/*
 * Shows the user's notification time slots and lets them choose between the always and commute
 * display modes. load reads the slots through CommuteTimeFileGateway via execute, sorts them and
 * fills both items and the adapter. New and edited slots come from CommuteTimeBottomSheetFragment
 * and return through onActivityResult. Deletions come from the adapter callback. Each change
 * updates items, then the adapter, then save, which writes the whole list and schedules
 * SyncWorker. The radio group writes the display mode preference. While the fragment is resumed,
 * time broadcasts make every row rebind.
 */
package net.garvotia.settings.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import net.garvotia.R
import net.garvotia.bookmarks.system.SyncWorker
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.ui.BaseFragment
import net.garvotia.core.ui.ErrorView
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.data.file.CommuteTimeFileGateway
import net.garvotia.settings.data.model.NotificationDisplayMode
import net.garvotia.settings.data.model.TimeSlot
import net.garvotia.settings.domain.TimeSlotComparator
import timber.log.Timber

class NotificationTimeSlotsFragment : BaseFragment(R.layout.fragment_notification_time_slots) {

    private val commuteTimeFileGateway: CommuteTimeFileGateway =
        CommuteTimeFileGateway()
    private val timeSlotComparator: TimeSlotComparator =
        TimeSlotComparator()
    /**
     * In-memory copy of the slots, kept sorted by timeSlotComparator. It is the list handed to the
     * adapter and the one save writes, so every change must be made here before setItems and save.
     */
    private val items: ArrayList<TimeSlot> = ArrayList()
    /**
     * Day mask given to a new slot. After each accepted slot it takes that slot's mask, and
     * onEmpty sets it back to 62.
     */
    private var defaultDayMask: Int = 62
    // 08:30
    private var defaultMinuteOfDay: Int = 510
    /**
     * Registered only between onResume and onPause. ACTION_TIME_TICK arrives once a minute, and
     * the other two actions arrive when the clock or the zone is changed.
     */
    private val intentFilter: IntentFilter = IntentFilter().apply {
        // Time has changed
        addAction(Intent.ACTION_TIME_TICK)
        // Timezone has changed
        addAction(Intent.ACTION_TIMEZONE_CHANGED)
        // Time was set
        addAction(Intent.ACTION_TIME_CHANGED)
    }
    /**
     * Only rebinds the rows; items is not touched.
     */
    private val intentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            timeSlotAdapter.notifyDataSetChanged()
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressView: View
    private lateinit var emptyView: ErrorView
    private lateinit var displayModeGroup: RadioGroup
    private lateinit var headerView: View
    private lateinit var headerDividerView: View
    private lateinit var addView: FloatingActionButton

    private lateinit var timeSlotAdapter: TimeSlotAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(android.R.id.list)
        progressView = view.findViewById(android.R.id.progress)
        emptyView = view.findViewById(android.R.id.empty)
        displayModeGroup = view.findViewById(R.id.displayMode)
        // This also fires when code calls check(), as onSuccess, onEmpty and a cancelled sheet do.
        // Those calls therefore log the analytics event and write the preference too.
        displayModeGroup.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int ->
            if ((group.findViewById<View?>(checkedId) as RadioButton).isChecked) {
                if (checkedId == R.id.displayMode_always) {
                    onDisplayModeAlwaysChecked()
                } else if (checkedId == R.id.displayMode_commute) {
                    onDisplayModeCommuteChecked()
                }
                // Runs after the matching handler, and reads the group's state rather than
                // checkedId.
                updatePreferences()
            }
        }
        headerView = view.findViewById(R.id.listHeader)
        headerDividerView = view.findViewById(R.id.listHeaderDivider)
        addView = view.findViewById(R.id.menuAdd)
        addView.setOnClickListener { onAddTimeSlotClick() }

        recyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )
        // Returning true asks RecyclerView for predictive item animations, so rows that move on or
        // off screen during setItems changes can animate.
        recyclerView.layoutManager = object : LinearLayoutManager(requireContext()) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return true
            }
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Show the divider only when the list is scrolled away from the top
                headerDividerView.visibility =
                    if (recyclerView.canScrollVertically(-1)) View.VISIBLE else View.INVISIBLE
                // Recomputes the header's outline after the divider visibility has changed.
                headerView.invalidateOutline()
            }
        })

        val callback: TimeSlotAdapter.Callback = object :
            TimeSlotAdapter.Callback {
            override fun onItemClicked(item: TimeSlot, position: Int) {
                onEditTimeSlotClick(item)
            }

            // Removal is by equality. Deleting the last slot runs onEmpty, which switches to
            // always mode and shows the empty view before the shorter list is written.
            override fun onDeleteClicked(item: TimeSlot) {
                items.remove(item)
                timeSlotAdapter.setItems(items)

                if (items.isEmpty()) {
                    onEmpty()
                }

                save()
            }

        }
        timeSlotAdapter =
            TimeSlotAdapter(LayoutInflater.from(requireContext()), callback)
        recyclerView.adapter = timeSlotAdapter
        // Called last because onSuccess needs timeSlotAdapter to exist.
        load()
    }

    override fun onResume() {
        super.onResume()
        requireContext().registerLocalReceiver(intentReceiver, intentFilter)
        // Rebinds rows for any time that passed while paused, when the receiver was not
        // registered.
        timeSlotAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        // Unregistered before super so that no broadcast reaches the adapter after the pause.
        requireContext().unregisterLocalReceiver(intentReceiver)
        super.onPause()
    }

    /**
     * Any id other than the commute button, including no button checked, stores ALWAYS.
     */
    private fun updatePreferences() {
        val displayMode: NotificationDisplayMode
        if (displayModeGroup.checkedRadioButtonId == R.id.displayMode_commute) {
            displayMode = NotificationDisplayMode.COMMUTE
        } else {
            displayMode = NotificationDisplayMode.ALWAYS
        }
        PrefUtils.setTrafficNotificationDisplayMode(requireContext(), displayMode)
    }

    private fun onDisplayModeAlwaysChecked() {
        Timber.v("onDisplayModeAlwaysChecked")
        FirebaseEvents.logNotificationDisplayMode("always")
        // Tells the adapter that the slots are not in use while always mode is on.
        timeSlotAdapter.setTimeSlotEnabled(false)
    }

    private fun onDisplayModeCommuteChecked() {
        Timber.v("onDisplayModeCommuteChecked")
        FirebaseEvents.logNotificationDisplayMode("commute")
        timeSlotAdapter.setTimeSlotEnabled(true)
        // Choosing commute with no slots opens the add sheet at once. If that sheet is cancelled,
        // onActivityResult checks always again.
        if (items.isEmpty()) {
            onAddTimeSlotClick()
        }
    }

    /**
     * The tag lookup stops a second sheet from opening if the user taps twice. show uses the same
     * tag.
     */
    private fun onAddTimeSlotClick() {
        // Skip if the bottom sheet is already shown
        if (parentFragmentManager.findFragmentByTag(
                CommuteTimeBottomSheetFragment::class.java.simpleName
            ) != null
        ) {
            return
        }

        // The new slot is seeded from the defaults, which follow the last accepted slot.
        val item: TimeSlot = TimeSlot(defaultDayMask, defaultMinuteOfDay)
        val bottomSheet: CommuteTimeBottomSheetFragment =
            CommuteTimeBottomSheetFragment.add(item)
        // The sheet returns its result through onActivityResult with REQUEST_TIME_SLOT.
        bottomSheet.setTargetFragment(
            this@NotificationTimeSlotsFragment,
            REQUEST_TIME_SLOT
        )
        bottomSheet.show(
            this.parentFragmentManager,
            CommuteTimeBottomSheetFragment::class.java.simpleName
        )
    }

    private fun onEditTimeSlotClick(item: TimeSlot) {
        // Skip if the bottom sheet is already shown
        if (parentFragmentManager.findFragmentByTag(
                CommuteTimeBottomSheetFragment::class.java.simpleName
            ) != null
        ) {
            return
        }

        // The existing slot is passed in, and the returned slot replaces the item it is equal to
        // in items.
        val bottomSheet: CommuteTimeBottomSheetFragment =
            CommuteTimeBottomSheetFragment.edit(item)
        bottomSheet.setTargetFragment(
            this@NotificationTimeSlotsFragment,
            REQUEST_TIME_SLOT
        )
        bottomSheet.show(
            this.parentFragmentManager,
            CommuteTimeBottomSheetFragment::class.java.simpleName
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.v("onActivityResult " + requestCode + " " + resultCode)
        when (requestCode) {
            REQUEST_TIME_SLOT -> if (resultCode == Activity.RESULT_OK) {
                val timeSlot: TimeSlot =
                    CommuteTimeBottomSheetFragment.getTimeSlot(data)!!
                // The next new slot reuses the day mask of the slot just accepted.
                defaultDayMask = timeSlot.dayMask
                val minuteOfDay: Int = timeSlot.minuteOfDay
                // Slot between 06:00 and 10:00: next default is ten hours later
                defaultMinuteOfDay = if (360 <= minuteOfDay && minuteOfDay < 601) {
                    timeSlot.minuteOfDay + 600
                } else {
                    timeSlot.minuteOfDay
                }
                // A returned slot that equals an existing one overwrites it, otherwise it is
                // appended. The sort that follows restores the order either way.
                if (items.contains(timeSlot)) {
                    items[items.indexOf(timeSlot)] = timeSlot
                } else {
                    items.add(timeSlot)
                }
                items.sortWith(timeSlotComparator)
                timeSlotAdapter.setItems(items)
                // Any accepted slot leaves the list non-empty, so the list view is shown again.
                onNotEmpty()
                save()
            } else if (items.isEmpty()) {
                displayModeGroup.check(R.id.displayMode_always)
            }
        }
    }

    private fun load() {
        // The group stays disabled until onComplete. The add button stays hidden unless onSuccess
        // shows it.
        displayModeGroup.isEnabled = false
        progressView.isVisible = true
        addView.hide()
        // Reading and sorting happen in the first block; the result goes to onSuccess and a
        // failure goes to onError.
        execute(
            {
                commuteTimeFileGateway.read(requireContext())
                    .sortedWith(timeSlotComparator)
            },
            { result: List<TimeSlot> -> onSuccess(result) },
            { e: Throwable -> onError(e) },
            { onComplete() }
        )
    }

    /**
     * Writes the entire items list. A failure is only logged, so the screen keeps the change even
     * though the file does not.
     */
    private fun save() {
        execute(
            { commuteTimeFileGateway.write(requireContext(), items) },
            {
                Timber.v("save success")
                // Sync is scheduled only after a successful write.
                SyncWorker.schedule(requireContext())
            },
            { e: Throwable -> Timber.e(e, "save " + e.message) }
        )
    }

    fun onSuccess(result: List<TimeSlot>) {
        // onEmpty also checks the always button, and the listener then saves ALWAYS.
        if (result.isEmpty()) {
            onEmpty()
        } else {
            onNotEmpty()
        }
        progressView.isVisible = false
        addView.show()
        // Copies the result into items so that later edits and saves work on the loaded list.
        items.clear()
        items.addAll(result)
        timeSlotAdapter.setItems(result)
        // Checking the saved mode runs the group listener, which logs the mode and writes it back.
        // With an empty result, onEmpty has already stored ALWAYS, so the group stays on always.
        when (PrefUtils.getTrafficNotificationDisplayMode(requireContext())) {
            NotificationDisplayMode.ALWAYS -> displayModeGroup.check(R.id.displayMode_always)
            NotificationDisplayMode.COMMUTE -> displayModeGroup.check(R.id.displayMode_commute)
        }
    }

    private fun onNotEmpty() {
        recyclerView.isVisible = true
        emptyView.isVisible = false
    }

    private fun onEmpty() {
        // Also returns the defaults to 62 and 510, so the next add starts from the initial values.
        displayModeGroup.check(R.id.displayMode_always)
        recyclerView.isVisible = false
        emptyView.isVisible = true
        defaultDayMask = 62
        defaultMinuteOfDay = 510
    }

    /**
     * Shows the empty view and hides the list and progress. The add button stays hidden, because
     * only onSuccess shows it.
     */
    fun onError(e: Throwable) {
        Timber.e(e, "onError " + e.message)
        FirebaseCrashlytics.getInstance().recordException(e)
        recyclerView.isVisible = false
        progressView.isVisible = false
        emptyView.isVisible = true
    }

    fun onComplete() {
        // Re-enables the group that load disabled.
        displayModeGroup.isEnabled = true
    }

    companion object {
        private const val REQUEST_TIME_SLOT = 1
    }
}
