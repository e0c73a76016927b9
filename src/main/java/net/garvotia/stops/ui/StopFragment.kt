/*
 * Shows one stop's schedules for a chosen date as a vertical stack of cards: schedules, actions,
 * traffic alerts and trip. onCreate reads the stop and date arguments and builds the cards.
 * onViewCreated tints the cards, attaches them and applies the date, then checks whether the trip
 * card should be fed. onResume calls loadSchedules and starts a time receiver that reloads every
 * minute. loadSchedules fetches floating schedules, falls back to the next service day when the
 * list is empty, and can merge real-time data. The latest list is kept in `schedules` so the trip
 * card can be filled even if it is enabled after a load.
 */
package net.garvotia.stops.ui

import android.animation.LayoutTransition
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Date

import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.alerts.ui.TrafficsCard
import net.garvotia.alerts.ui.post.TrafficPostBottomSheetDialogFragment
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.ui.ActionsCard
import net.garvotia.core.ui.Card
import net.garvotia.core.ui.FlatAppBarLayout
import net.garvotia.core.ui.MapViewBaseFragment
import net.garvotia.itineraries.ui.GoToActivity
import net.garvotia.routes.data.database.CalendarDatabaseGateway
import net.garvotia.routes.data.model.CalendarDay
import net.garvotia.routes.data.model.TripStop
import net.garvotia.routes.ui.RouteView
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.schedules.domain.NoMoreServiceError
import net.garvotia.schedules.domain.SchedulesProxy
import net.garvotia.schedules.ui.SchedulesCard
import net.garvotia.settings.data.PrefUtils
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.system.TripTrackerService
import net.garvotia.triptracker.ui.TripTrackerBottomSheetDialogFragment

import timber.log.Timber

/**
 * Hosts the cards and receives their action and traffic callbacks; the activity must implement
 * Callback for trip-stop clicks.
 */
class StopFragment : MapViewBaseFragment(), ActionsCard.OnActionClickListener, TrafficsCard.Callback {

    /**
     * Both are set in onCreate from the arguments; `date` can later move forward through setDate
     * when the requested day has no service.
     */
    private lateinit var stop: Stop
    private lateinit var date: Date

    private lateinit var schedulesCard: SchedulesCard
    private lateinit var actionsCard: ActionsCard
    private lateinit var tripCard: TripCard

    /**
     * ACTION_TIME_TICK arrives once a minute, so schedules are refetched every minute while
     * resumed, as well as on clock or time zone changes.
     */
    private val intentFilter = IntentFilter().apply {
        addAction(Intent.ACTION_TIME_TICK)
        addAction(Intent.ACTION_TIMEZONE_CHANGED)
        addAction(Intent.ACTION_TIME_CHANGED)
    }

    private val intentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadSchedules()
        }
    }

    /**
     * Recomputed by setDate; true only when the date is today and the real-time preference is on.
     */
    private var useRealTimeSchedules = false

    private val schedulesProxy: SchedulesProxy by lazy { SchedulesProxy() }

    /**
     * List order is both the on-screen order and the order in which lifecycle calls are forwarded.
     */
    private val cards = ArrayList<Card>()
    /**
     * Stays false until the check started in onViewCreated returns, so binds before then skip the
     * trip card.
     */
    private var useTripCard: Boolean = false
    /**
     * Last bound list, replaced in place by bindSchedules or bindRealTimeSchedules, so a
     * late-enabled trip card can receive it.
     */
    private val schedules: MutableList<Schedule> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments nothing is initialized; with no stop the host activity is finished.
        arguments?.let { arguments ->
            val stop: Stop? = arguments.getParcelable(ARG_STOP)
            if (stop == null) {
                requireActivity().finish()
            } else {
                this.stop = stop
                // Falls back to now when no date was stored; create always stores one as epoch
                // milliseconds.
                val dateStr = arguments.getLong(ARG_DATE, System.currentTimeMillis())
                date = Date(dateStr)

                schedulesCard = SchedulesCard(requireContext(), childFragmentManager)
                    .also {
                        it.setStop(stop)
                    }

                actionsCard = ActionsCard(requireContext()).apply {
                    onActionClickListener = this@StopFragment
                    setStop(stop)
                }

                val trafficsCard = TrafficsCard(requireContext()).apply {
                    setStop(stop)
                    setCallback(this@StopFragment)
                }

                tripCard = TripCard(requireContext()).apply {
                    setStop(stop)
                    // Trip-stop clicks go to selectTripStop, which forwards them to the activity.
                    onTripStopClickListener = ::selectTripStop
                }

                // Cards are added here and inserted into the frame in this same order in
                // onViewCreated.
                cards.add(schedulesCard)
                cards.add(actionsCard)
                cards.add(trafficsCard)
                cards.add(tripCard)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_stop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view as ViewGroup).layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)

        val routeColor = stop.backColor
        val palette = RouteColorPalette.of(requireContext(), routeColor)

        val fragmentContentFrame: ViewGroup = view.findViewById(R.id.fragmentContentFrame)
        cards.forEach { card ->
            card.setTintColor(routeColor)
            fragmentContentFrame.addView(card.getView(fragmentContentFrame))

        }
        // Runs before onResume's first loadSchedules, so the real-time flag and the card dates are
        // set when the first load begins.
        setDate(date)

        view.findViewById<FlatAppBarLayout>(R.id.header).setDividerColor(palette.outlineVariant)
        view.findViewById<TextView>(R.id.headerTitle).run {
            text = stop.name
            setTextColor(palette.textPrimaryColor)
        }
        view.findViewById<TextView>(R.id.headerSubtitle).run {
            text = FormatUtils.formatDirection(stop.directionName)
            setTextColor(palette.textSecondaryColor)
        }
        view.findViewById<RouteView>(R.id.headerIcon).run {
            setRoute(routeColor, stop.routeLetter, stop.routeDecoration)
        }

        // The trip card is used only when the date is today and the database mode is "full". If
        // schedules were loaded before this returns, onSuccess pushes the stored list.
        execute(
            block = {
                val databaseMode = MetaDatabaseGateway().getDatabaseMode()
                DateUtils.isToday(date.time) && databaseMode == "full"
            },
            onSuccess = { useTripCard ->
                this.useTripCard = useTripCard
                if (this.useTripCard) {
                    tripCard.setSchedules(this.schedules)
                }
            },
        )
    }

    override fun onStart() {
        Timber.d("onStart")
        super.onStart()
        // Gives every card the current context each time the fragment starts.
        cards.forEach { card ->
            card.context = requireContext()
        }
    }

    override fun onResume() {
        Timber.d("onResume")
        super.onResume()
        loadSchedules()
        // The receiver is active only between resume and pause, so reloads stop while the fragment
        // is paused.
        requireContext().registerLocalReceiver(intentReceiver, intentFilter)
        cards.forEach { card ->
            card.onResume()
        }
    }

    override fun onPause() {
        Timber.d("onPause")
        // Wrapped because bindNextServiceDay may already have unregistered the receiver when no
        // service remains.
        runCatching { requireContext().unregisterLocalReceiver(intentReceiver) }
        cards.forEach { card ->
            card.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        cards.forEach { card -> card.onDestroy() }
        super.onDestroy()
    }

    private fun setDate(date: Date) {
        this.date = date
        // For example, a date of tomorrow gives false whatever the preference says.
        this.useRealTimeSchedules = if (DateUtils.isToday(date.time)) {
            PrefUtils.isRealtimeScheduleEnabled(requireContext())
        } else {
            false
        }

        schedulesCard.let {
            it.setDate(date)
            it.setTimeTableVisibility()
        }

        actionsCard.run {
            // Commenting is offered only for today; the trip tracker action is always shown.
            setCommentEnabled(DateUtils.isToday(date.time))
            setActionTripTrackerVisible(true)
        }
    }

    /**
     * Récupère la liste des horaires du jour.
     */
    private fun loadSchedules() {
        Timber.d("loadSchedules ${this.date} useRealTimeSchedules=${this.useRealTimeSchedules}")
        schedulesCard.showLoader()
        // An empty result triggers the next-service-day search. Separately, when real-time is on,
        // a merge starts with the same floating list, even if it is empty.
        execute(
            block = { schedulesProxy.getFloatingSchedules(requireContext(), date, stop.routeId, stop.directionCode, stop.stopId) },
            onSuccess = { floatingSchedules ->
                if (floatingSchedules.isEmpty()) {
                    findNextScheduleDay()
                } else {
                    bindSchedules(floatingSchedules)
                }

                if (useRealTimeSchedules) {
                    loadRealTimeSchedules(floatingSchedules)
                }
            },
            onError = schedulesCard::bindError,
        )
    }

    private fun bindSchedules(schedules: List<Schedule>) {
        Timber.v("bindSchedules")
        // Keeps the shared list in step with what the cards show.
        this.schedules.clear()
        this.schedules.addAll(schedules)

        schedulesCard.setSchedules(schedules)

        if (useTripCard) {
            tripCard.setSchedules(schedules)
        }
    }

    /**
     * Récupère la liste des horaires temps réel.
     */
    private fun loadRealTimeSchedules(floatingSchedules: List<Schedule>) {
        Timber.d("loadRealTimeSchedules")
        schedulesCard.showLoader()
        // The merged result replaces the floating schedules already bound; a failure is reported
        // to the schedules card through bindRealtimeError.
        execute(
            block = { schedulesProxy.mergeRealtimeSchedules(requireContext(), stop, floatingSchedules) },
            onSuccess = { schedules -> bindRealTimeSchedules(schedules) },
            onError = schedulesCard::bindRealtimeError,
        )
    }

    /**
     * Passe les horaires temps réel à la vue.
     */
    private fun bindRealTimeSchedules(realtimeSchedules: List<Schedule>) {
        Timber.v("bindRealTimeSchedules")
        // Drops late results once the date is no longer today, for example after setDate moved to
        // the next service day while the merge ran.
        if (!CalendarUtils.isToday(date)) return

        schedules.clear()
        schedules.addAll(realtimeSchedules)

        schedulesCard.setSchedules(realtimeSchedules)

        if (useTripCard) {
            tripCard.setSchedules(realtimeSchedules)
        }
    }

    private fun findNextScheduleDay() {
        Timber.d("findNextScheduleDay")
        schedulesCard.showLoader()
        // Asks the calendar for the first day with service for this route, direction and stop,
        // starting from `date`.
        execute(
            block = {
                CalendarDatabaseGateway().firstNext(stop.routeId, stop.directionCode, stop.stopId, date)
            },
            onSuccess = { day -> bindNextServiceDay(day) },
            onError = schedulesCard::bindError,
        )
    }

    private fun bindNextServiceDay(day: CalendarDay?) {
        Timber.v("bindNextServiceDay $day")
        // A null day means no further service: the error is shown and minute reloads stop, since
        // they could only find nothing again.
        if (day == null) {
            schedulesCard.bindError(NoMoreServiceError())
            runCatching { requireContext().unregisterLocalReceiver(intentReceiver) }
        } else if (!CalendarUtils.isSameDay(date, day.day)) {
            setDate(day.day)
            loadSchedules()
        }
    }

    /**
     * The cast fails if the host activity does not implement Callback.
     */
    private fun selectTripStop(stop: TripStop) {
        (requireActivity() as Callback).onTripStopSelected(stop)
    }

    override fun onGoThere() {
        startActivity(GoToActivity.create(requireContext(), stop))
    }

    override fun onStartHere() {
        startActivity(GoToActivity.createForStartPoint(requireContext(), stop))
    }

    override fun onComment() {
        val dialog = TrafficPostBottomSheetDialogFragment.create(stop = stop)
        dialog.show(childFragmentManager, "TrafficPostBottomSheetDialogFragment")
    }

    override fun onShowAlertDetails(item: Alert) {
        startActivity(AlertDetailActivity.create(requireContext(), item))
    }

    override fun startTripTrack(ongoing: Boolean) {
        // When tracking is already running, the user must confirm; yes starts the service's cancel
        // intent and then opens a new tracker sheet.
        if (ongoing) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_tripTracker_stopOngoingDialog_title)
                .setMessage(R.string.ui_tripTracker_stopOngoingDialog_text)
                .setNegativeButton(R.string.ui_no) { _, _ -> }
                .setPositiveButton(R.string.ui_yes) { _, _ ->
                    requireContext().startService(TripTrackerService.cancel(requireContext()))
                    openTrackerBottomSheetDialog()
                }
                .show()
        } else {
            // A stepStyle of 2 shows only an information dialog, and no tracker is opened.
            if (stop.stepStyle == 2) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.ui_tripTracker_terminusDialog_title)
                    .setMessage(R.string.ui_tripTracker_terminusDialog_text)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .show()
            } else {
                openTrackerBottomSheetDialog()
            }
        }
    }

    private fun openTrackerBottomSheetDialog() {
        val dialog = TripTrackerBottomSheetDialogFragment.create(stop)
        dialog.show(childFragmentManager, "TrackerBottomSheetDialogFragment")
    }

    interface Callback {
        fun onTripStopSelected(stop: TripStop)
    }

    companion object {
        private const val ARG_STOP = "StopFragment.STOP"
        private const val ARG_DATE = "StopFragment.DATE"

        /**
         * The date is stored as epoch milliseconds and read back with getLong in onCreate.
         */
        fun create(stop: Stop, date: Date): StopFragment {
            val fragment = StopFragment()
            val arguments = Bundle().apply {
                putParcelable(ARG_STOP, stop)
                putLong(ARG_DATE, date.time)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
