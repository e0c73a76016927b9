/*
 * Shows a bottom sheet that leads the user through onboarding, location permission, notification
 * permission and device location activation, then lists the stops ahead on the same direction.
 * Choosing one starts TripTrackerService with the origin and destination stops and closes the
 * sheet. The five step views are shown one at a time by the switchTo methods. Each method checks
 * its own condition and moves on to the next step when that condition is already met, so calling
 * switchToLocationPermission re-runs the whole chain. Permission results and location mode
 * broadcasts re-enter that chain, while the stop list loads in the background as soon as the view
 * exists.
 */
package net.garvotia.triptracker.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.transition.TransitionManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.getAttrResourceId
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.ui.BottomSheetDialogWhenLargeFragment
import net.garvotia.routes.data.RoutePolylinesLoader
import net.garvotia.routes.data.model.TripStop
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopStepView
import net.garvotia.triptracker.data.database.TripsDatabaseGateway
import net.garvotia.triptracker.system.TripTrackerService

import timber.log.Timber

class TripTrackerBottomSheetDialogFragment : BottomSheetDialogWhenLargeFragment() {

    /**
     * Origin stop, read from the arguments in onViewCreated; it supplies the direction id, order,
     * stop id and colors used by loading, binding and the service start.
     */
    private lateinit var stop: Stop

    /**
     * Step containers; after any switchTo call exactly one of them is VISIBLE and the others are
     * GONE.
     */
    private lateinit var stepOnboarding: View
    private lateinit var stepPermissionLocation: View
    private lateinit var stepPermissionNotification: View
    private lateinit var stepActivation: View
    private lateinit var stepSelection: View

    private lateinit var stopsListProgressBar: ProgressBar
    private lateinit var stopsListLayout: LinearLayout

    override fun getTitleResId(): Int? =
        net.garvotia.R.string.ui_tripTracker

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_tracker, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        val stateHelper = StateHelper(context)

        val summary = view.findViewById<TextView>(android.R.id.summary)
        // The link span starts after the message and its separating space, e.g. a 40-char message
        // and 10-char link give a span over 41 to 51; LinkMovementMethod below is what makes it
        // clickable.
        val summaryFullText = SpannableStringBuilder().apply {
            val message = getText(R.string.ui_tripTracker_dialog_subtitle)
            val link = getText(R.string.ui_learn_more)
            append(message)
            append(" ")
            append(link)
            setSpan(URLSpan("https://transit-app.example/blog/version-4.10"), message.length + 1, message.length + link.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        summary.text = summaryFullText
        summary.movementMethod = LinkMovementMethod.getInstance()

        stepOnboarding = view.findViewById(R.id.stepOnboarding)
        stepOnboarding.findViewById<View>(android.R.id.button2).setOnClickListener {
            dismiss()
        }
        // Advancing also records onboarding as shown, so later openings skip straight into the
        // permission chain.
        stepOnboarding.findViewById<View>(android.R.id.button1).setOnClickListener {
            switchToLocationPermission()
            stateHelper.setTripTrackerOnboardingShown(true)
        }

        stepPermissionLocation = view.findViewById(R.id.stepPermissionLocation)
        val locationButtonAllow = stepPermissionLocation.findViewById<View>(android.R.id.button1)
        stepPermissionLocation.findViewById<View>(android.R.id.button2).setOnClickListener {
            dismiss()
        }
        locationButtonAllow.setOnClickListener {
            // The request code is what routes the answer to the LOCATION branch of
            // onRequestPermissionsResult.
            PermissionUtils.requestNeededPermissions(this, LOCATION_REQUEST_PERMISSION_CODE)
        }

        stepPermissionNotification = view.findViewById(R.id.stepPermissionNotification)
        val notificationButtonAllow = stepPermissionNotification.findViewById<View>(android.R.id.button1)
        stepPermissionNotification.findViewById<View>(android.R.id.button2).setOnClickListener {
            dismiss()
        }
        notificationButtonAllow.setOnClickListener {
            PermissionUtils.requestNotificationPermissions(this, NOTIFICATION_REQUEST_PERMISSION_CODE)
        }

        stepActivation = view.findViewById(R.id.stepActivation)
        val activationButtonAllow = stepActivation.findViewById<View>(android.R.id.button1)
        stepActivation.findViewById<View>(android.R.id.button2).setOnClickListener {
            dismiss()
        }
        // With device location off, a dialog is shown and the sheet stays on this step until the
        // mode-change receiver re-runs the chain. With location on, the chain restarts from the
        // location permission, so every earlier check is repeated.
        activationButtonAllow.setOnClickListener {
            if (!PermissionUtils.isLocationEnabled(requireActivity())) {
                PermissionUtils.showLocationDisabledDialog(requireActivity(), this, ACTIVATE_LOCATION_REQUEST_PERMISSION_CODE)
            } else {
                switchToLocationPermission()
            }
        }

        stepSelection = view.findViewById(R.id.stepSelection)
        val scrollView = stepSelection.findViewById<NestedScrollView>(R.id.scrollView)
        val divider = stepSelection.findViewById<View>(R.id.stopsHeaderDivider)
        val toolbar = stepSelection.findViewById<View>(R.id.stopsHeader)
        stopsListProgressBar = stepSelection.findViewById(android.R.id.progress)
        // The divider appears only once the list is scrolled away from its top; invalidateOutline
        // makes the header recompute its outline for the new state.
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            val canScrollUp = scrollView.canScrollVertically(-1)
            divider.visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
            toolbar.invalidateOutline()
        }
        stopsListLayout = view.findViewById(android.R.id.list)

        // Throws if the fragment was not built through create, since the stop argument would be
        // absent.
        stop = requireArguments().getParcelable(ARGUMENT_STOP)!!

        // Loading starts before the step is chosen, so the list may already be filled when the
        // selection step is reached.
        loadStops()

        // On a first opening nothing is switched here and the layout's initial visibilities stand
        // until the onboarding button is pressed.
        if (stateHelper.isTripTrackerOnboardingShown()) {
            switchToLocationPermission()
        }

        // Any location mode change sends the user back through the chain.
        requireContext().registerLocalReceiver(locationBroadcastReceiver, IntentFilter(LocationManager.MODE_CHANGED_ACTION))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // In both branches, a denial that is not blocked changes nothing, so the user stays on the
        // step and can tap Allow again. A blocked permission offers the app settings screen, and
        // cancelling that dialog does nothing.
        when (requestCode) {
            LOCATION_REQUEST_PERMISSION_CODE -> {
                if (PermissionUtils.checkLocationPermission(context)) {
                    switchToNotificationPermission()
                } else if (PermissionUtils.isLocationPermissionBlocked(requireActivity())) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.ui_permission_enable_dialog_title)
                        .setMessage(R.string.ui_permission_enable_dialog_message)
                        .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { _, _ ->
                            PermissionUtils.startApplicationDetailsSettings(requireActivity())
                        }
                        .setNegativeButton(R.string.ui_permission_enable_dialog_cancel) { _, _ ->

                        }
                        .show()
                }
            }
            NOTIFICATION_REQUEST_PERMISSION_CODE -> {
                if (PermissionUtils.checkNotificationPermission(requireActivity())) {
                    switchToActivation()
                } else if (PermissionUtils.isNotificationPermissionBlocked(requireActivity())) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.ui_permission_notification_enable_dialog_title)
                        .setMessage(R.string.ui_permission_notification_enable_dialog_message)
                        .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { _, _ ->
                            PermissionUtils.startApplicationDetailsSettings(requireActivity())
                        }
                        .setNegativeButton(R.string.ui_permission_enable_dialog_cancel) { _, _ -> }
                        .show()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Exceptions from unregistering are swallowed so that view teardown always reaches super.
        kotlin.runCatching { requireContext().unregisterLocalReceiver(locationBroadcastReceiver) }
        super.onDestroyView()
    }

    private fun loadStops() {
        stopsListProgressBar.visibility = View.VISIBLE
        // The background lambda's list goes to bindTripStops, and a thrown error goes to onError.
        execute(
            {
                // Drops the first order - 1 stops, e.g. order 5 drops four so the list starts at
                // the fifth stop, which bindTripStops treats as the origin at index 0; an order of
                // 0 makes drop throw.
                TripsDatabaseGateway().getStops(stop.directionId)
                        .drop(stop.order - 1)
                        .onlyReachableStops()
            },
            ::bindTripStops,
            ::onError
        )
    }

    /**
     * Keep only the stops that can be reached from the current [stop]
     */
    private fun List<TripStop>.onlyReachableStops(): List<TripStop> {
        val context = requireContext()
        // Builds every path of the direction so branches that never pass the origin can be
        // excluded.
        val allDirectionPaths = RoutePolylinesLoader(context).buildPolylines(0, 0, 0, stop.directionId)
        val paths = allDirectionPaths.filter { tripPath ->
            tripPath.stops.any {
                it.id == stop.stopId
            }
        }
        // Union of stop ids over all paths through the origin; a HashSet gives constant-time
        // lookups and counts shared stops once.
        val allowedStops = paths.flatMap { it.stops }.mapTo(HashSet()) { it.id }
        // Keeps the receiver's order; the result is empty when no path contains the origin.
        val filteredStops = this.filter { tripStop ->
            allowedStops.contains(tripStop.id)
        }
        return filteredStops
    }

    internal fun bindTripStops(tripStops: List<TripStop>) {
        val inflater = LayoutInflater.from(context)
        // Shifts depths so the shallowest becomes 1, e.g. depths 2 and 3 give minDepth 1, drawn as
        // 1 and 2, with visibility bits shifted right by one; an empty list gives 0.
        val minDepth = (tripStops.minByOrNull { it.stepDepth }?.stepDepth ?: 1) - 1

        val context = requireContext()
        val padding = context.getAttrResourceId(R.attr.dialogPreferredPadding).let(resources::getDimensionPixelSize)

        tripStops.forEachIndexed { index, tripStop ->
            val item = inflater.inflate(
                R.layout.list_item_next_stops,
                stopsListLayout,
                false
            )
            val itemStop = item.findViewById<StopStepView>(R.id.itemStop)

            item.setPadding(padding, item.paddingTop, padding, item.paddingBottom)
            // The first row is the origin and cannot be chosen as destination; a list of one row
            // is disabled entirely.
            item.isEnabled = index > 0 && tripStops.size > 1
            itemStop.isEnabled = item.isEnabled
            item.setOnClickListener {
                onTripStopSelected(tripStop)
            }

            itemStop.setColor(stop.backColor, stop.lightColor)
            itemStop.text = tripStop.name
            // Three layouts: a lone row, the origin row with fixed values, and downstream rows
            // using the stop's own step data rebased by minDepth.
            if (tripStops.size == 1) {
                itemStop.setOrientationTop(0)
                itemStop.setOrientationBottom(0)
                itemStop.setStyle(2)
            } else if (index == 0) {
                // Selected stop
                itemStop.setOrientationTop(0)
                itemStop.setOrientationBottom(2)
                itemStop.setStyle(1)
                itemStop.setDepthsVisibility(1)
                itemStop.setDepth(1)
            } else {
                itemStop.setOrientationTop(tripStop.stepOrientationTop)
                itemStop.setOrientationBottom(tripStop.stepOrientationBottom)
                itemStop.setStyle(tripStop.stepStyle)
                itemStop.setDepthsVisibility(tripStop.stepDepthsVisibility shr minDepth)
                itemStop.setDepth(tripStop.stepDepth - minDepth)
            }
            // Redraws once after all the setters have run.
            itemStop.invalidateStopStepDrawable()

            // Rows are appended, not replaced; loadStops runs once per created view, so the list
            // is filled once.
            stopsListLayout.addView(item)
        }

        // Animates the list appearing; with no bottomSheet the change happens without a
        // transition.
        bottomSheet?.also(TransitionManager::beginDelayedTransition)
        stopsListProgressBar.visibility = View.GONE
    }

    /**
     * Only logs and reports, so the progress bar stays visible and the list stays empty.
     */
    internal fun onError(throwable: Throwable) {
        Timber.e(throwable, "onError")
        CrashlyticsUtils.logException(throwable)
    }

    /**
     * Broadcast receiver called when the location mode changes.
     */
    private val locationBroadcastReceiver = object : BroadcastReceiver() {
        // Ignores the intent's content and re-evaluates from the first permission, so enabling
        // location advances to selection and disabling it shows the activation step again.
        override fun onReceive(context: Context, intent: Intent) {
            switchToLocationPermission()
        }
    }

    /**
     * Entry point of the chain: location permission, then notification permission, then device
     * location, then selection.
     */
    private fun switchToLocationPermission() {
        Timber.v("switchToPermission")
        if (!PermissionUtils.checkLocationPermission(requireContext())) {
            // The transition starts before the visibility changes so they are animated.
            bottomSheet?.also(TransitionManager::beginDelayedTransition)
            stepOnboarding.visibility = View.GONE
            stepPermissionLocation.visibility = View.VISIBLE
            stepPermissionNotification.visibility = View.GONE
            stepActivation.visibility = View.GONE
            stepSelection.visibility = View.GONE
        } else {
            switchToNotificationPermission()
        }
    }

    /**
     * Reached directly from the location permission result or through the chain; when granted it
     * falls through to activation.
     */
    private fun switchToNotificationPermission() {
        Timber.v("switchToPermission")
        if (!PermissionUtils.checkNotificationPermission(requireContext())) {
            bottomSheet?.also(TransitionManager::beginDelayedTransition)
            stepOnboarding.visibility = View.GONE
            stepPermissionLocation.visibility = View.GONE
            stepPermissionNotification.visibility = View.VISIBLE
            stepActivation.visibility = View.GONE
            stepSelection.visibility = View.GONE
        } else {
            switchToActivation()
        }
    }

    /**
     * Checks the device location setting, not a permission; when it is on, selection is shown.
     */
    private fun switchToActivation() {
        Timber.v("switchToActivation")
        if (!PermissionUtils.isLocationEnabled(requireActivity())) {
            bottomSheet?.also(TransitionManager::beginDelayedTransition)
            stepOnboarding.visibility = View.GONE
            stepPermissionLocation.visibility = View.GONE
            stepPermissionNotification.visibility = View.GONE
            stepActivation.visibility = View.VISIBLE
            stepSelection.visibility = View.GONE
        } else {
            switchToSelection()
        }
    }

    /**
     * Final step, reached only after all three checks pass.
     */
    private fun switchToSelection() {
        Timber.v("switchToSelection")
        bottomSheet?.also(TransitionManager::beginDelayedTransition)
        stepOnboarding.visibility = View.GONE
        stepPermissionLocation.visibility = View.GONE
        stepPermissionNotification.visibility = View.GONE
        stepActivation.visibility = View.GONE
        stepSelection.visibility = View.VISIBLE
    }

    /**
     * The parameter shadows the field, so this.stop is the origin and stop is the destination
     * passed to the service.
     */
    private fun onTripStopSelected(stop: TripStop) {
        requireContext().startService(TripTrackerService.create(requireContext(), this.stop, stop))
        dismiss()
    }

    companion object {
        /**
         * Distinct codes tell permission callbacks apart; the third is passed to the
         * location-disabled dialog.
         */
        private const val LOCATION_REQUEST_PERMISSION_CODE = 1000
        private const val NOTIFICATION_REQUEST_PERMISSION_CODE = 1001
        private const val ACTIVATE_LOCATION_REQUEST_PERMISSION_CODE = 1002

        private const val ARGUMENT_STOP = "TripTrackerBottomSheetDialogFragment.STOP"

        /**
         * Stores the stop in the arguments so it survives fragment recreation and is read back in
         * onViewCreated.
         */
        fun create(stop: Stop): TripTrackerBottomSheetDialogFragment {
            return TripTrackerBottomSheetDialogFragment().apply {
                arguments = bundleOf(ARGUMENT_STOP to stop)
            }
        }
    }

}
