/*
 * Runs a step-by-step bottom sheet for posting a traffic alert: the user picks a tag group, then a
 * route, direction or stop, then a specific tag, and then writes a message. Each step view reports
 * back through a callback implemented here, which stores the choice in a field and reveals the
 * next view with an animated scroll. Choices survive recreation because they are written to the
 * saved state under the same keys the arguments use. Fused location updates run between onResume
 * and onPause and feed the nearby view. Sending validates the message for some tags, builds an
 * Alert, hands it to AlertPostService and dismisses the sheet.
 */
package net.garvotia.alerts.ui.post

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.concurrent.TimeUnit

import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.domain.AlertContentTypeValidator
import net.garvotia.alerts.domain.AlertSizeValidator
import net.garvotia.alerts.domain.AlertValidator
import net.garvotia.alerts.domain.KeyboardStateListener
import net.garvotia.alerts.system.AlertPostService
import net.garvotia.core.domain.LocationUtils
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.ui.BigToast
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.Stop

import timber.log.Timber

class TrafficPostBottomSheetDialogFragment : BottomSheetDialogFragment(),
    TagGroupTrafficView.Callback,
    NearbyTrafficView.Callback,
    DelayTrafficView.Callback,
    PostTrafficView.Callback,
    CrowdTrafficView.Callback,
    TrafficTargetSelectionDialogFragment.Callback {

    /**
     * Not private because ScrollOnGlobalLayoutListener reads it. Assigned in onViewCreated.
     */
    lateinit var scrollView: NestedScrollView
    /**
     * Assigned only in the dialog's show listener, not in onViewCreated. Until the dialog is
     * shown, this and bottomSheetBehavior are uninitialized.
     */
    private lateinit var bottomSheet: FrameLayout
    private lateinit var contentFrame: LinearLayout
    private lateinit var tagGroupTrafficView: TagGroupTrafficView
    private lateinit var nearbyTrafficView: NearbyTrafficView
    private lateinit var delayTrafficView: DelayTrafficView
    private lateinit var postTrafficView: PostTrafficView
    private lateinit var crowdTrafficView: CrowdTrafficView

    /**
     * Wizard state. It is null until the user chooses or it is restored, it is written by the step
     * callbacks, and it is read by post and onSaveInstanceState.
     */
    private var tagGroup: TagGroupTrafficView.TagGroup? = null
    private var tag: Alert.Tag? = null

    private var route: Route? = null
    private var direction: Direction? = null
    private var stop: Stop? = null
    private var content: String? = null

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    private lateinit var locationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    /**
     * Coordinates of the last fix the update callback accepted. They serve only to drop repeated
     * positions.
     */
    private var lastLocation: Location? = null

    /**
     * Created on the first showMessageEdit and kept afterwards, so the layout listener is added at
     * most once.
     */
    private var keyboardStateListener: KeyboardStateListener? = null

    /**
     * Content passes only if every validator here accepts it (see validateContent).
     */
    private val validators: List<AlertValidator> = listOf(
        AlertSizeValidator(),
        AlertContentTypeValidator()
    )

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(location: LocationResult) {
            Timber.v("onLocationResult $location")
            // The first fix always passes because lastLocation is null and the comparison with
            // null is true. A later fix with the same latitude and longitude as the previous one
            // is dropped, so the nearby view is not refreshed for an identical position.
            location.lastLocation
                ?.takeIf { it.longitude != lastLocation?.longitude || it.latitude != lastLocation?.latitude }
                ?.let {
                    lastLocation = it
                    nearbyTrafficView.onLocationChanged(it)
                }
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        // Balanced accuracy, an update about every 10 s but none faster than every 3 s, and only
        // after a move of at least 5 metres. Registered in onResume.
        locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setFastestInterval(TimeUnit.SECONDS.toMillis(3))
            .setInterval(TimeUnit.SECONDS.toMillis(10))
            .setSmallestDisplacement(5f)

        // Saved state wins over arguments because it holds the user's later choices. Tag, tag
        // group and content appear only in saved state, because create puts only route, direction
        // and stop.
        val args = savedInstanceState ?: arguments
        route = args?.getParcelable(ARG_ROUTE)
        direction = args?.getParcelable(ARG_DIRECTION)
        stop = args?.getParcelable(ARG_STOP)
        tag = args?.getSerializable(ARG_TAG) as Alert.Tag?
        tagGroup = args?.getSerializable(ARG_TAG_GROUP) as TagGroupTrafficView.TagGroup?
        content = args?.getString(ARG_CONTENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog)
            .also {
                // The design_bottom_sheet view and its behavior exist only once the dialog is
                // shown. showNearbySelection and showViewAndScrollTo depend on this listener
                // having run.
                it.setOnShowListener {
                    bottomSheet = (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
                    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
                    onBottomSheetBehaviorReady(bottomSheetBehavior)
                }
            }
    }

    private fun onBottomSheetBehaviorReady(bottomSheetBehavior: BottomSheetBehavior<*>) {
        // On show, the sheet opens fully expanded and sizes itself to its content.
        bottomSheetBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.setFitToContents(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_traffic_post, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        scrollView = view.findViewById(R.id.scrollView)
        scrollView.isSmoothScrollingEnabled = true

        contentFrame = view.findViewById(R.id.fragmentContentFrame)

        tagGroupTrafficView = contentFrame.findViewById(R.id.tagGroupTrafficView)
        tagGroupTrafficView.callback = this

        nearbyTrafficView = contentFrame.findViewById(R.id.nearbyGroupTrafficView)
        nearbyTrafficView.callback = this

        delayTrafficView = contentFrame.findViewById(R.id.delayGroupTrafficView)
        delayTrafficView.callback = this

        crowdTrafficView = contentFrame.findViewById(R.id.crowdGroupTrafficView)
        crowdTrafficView.callback = this

        postTrafficView = contentFrame.findViewById(R.id.postGroupTrafficView)
        postTrafficView.callback = this

        // Pushes the stored state into the step views. On a fresh open, tagGroup, tag and content
        // are null, and route, direction and stop come from create.
        tagGroupTrafficView.setTagGroup(tagGroup)
        nearbyTrafficView.setNearby(route, direction, stop)
        delayTrafficView.setTag(tag)
        crowdTrafficView.setTag(tag)
        postTrafficView.setContent(content)
    }

    /**
     * Writes under the same keys onCreate reads, so a restored fragment resumes with the same
     * choices.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ARG_TAG_GROUP, tagGroup)
        outState.putSerializable(ARG_TAG, tag)
        outState.putParcelable(ARG_ROUTE, route)
        outState.putParcelable(ARG_DIRECTION, direction)
        outState.putParcelable(ARG_STOP, stop)
        outState.putString(ARG_CONTENT, content)
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()

        // Updates start only while the location permission is held. They are delivered on the main
        // looper so the callback can touch views directly.
        if (PermissionUtils.checkLocationPermission(requireContext())) {
            locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )

            if (LocationUtils.hasLocationAvailable(requireActivity())) {
                // This one-shot cached fix may be null. It goes straight to the nearby view and
                // does not update lastLocation, so the first streamed fix is not deduplicated
                // against it.
                locationClient.lastLocation.addOnSuccessListener {
                    if (it != null) {
                        nearbyTrafficView.onLocationChanged(it)
                    }
                }
            } else {
                Timber.v("> location is not available")
            }
        }
    }

    override fun onPause() {
        // Pairs with the registration in onResume so updates never run while paused.
        locationClient.removeLocationUpdates(locationCallback)
        super.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        Timber.d("onDismiss")
        super.onDismiss(dialog)
        (activity as? DialogInterface.OnDismissListener)?.onDismiss(dialog)
    }

    /**
     * First step. Later step views are reset before moving on to the target step.
     */
    override fun onTagGroupSelected(tagGroup: TagGroupTrafficView.TagGroup) {
        Timber.d("onTagGroupSelected $tagGroup")
        this.tagGroup = tagGroup
        postTrafficView.onTagGroupSelected(tagGroup)
        cleanupTagViews(tagGroup)
        showNearbySelection()
    }

    private fun cleanupTagViews(tagGroup: TagGroupTrafficView.TagGroup) {
        Timber.v("cleanupTagViews $tagGroup")
        // Keeps the delay or crowd picker only if it matches the new group, and clears the tag of
        // any picker it hides. For example, switching from DELAY to CROWD hides the delay view and
        // nulls its tag. The post view is always hidden so it reappears with a scroll once a tag
        // is chosen.
        if (tagGroup != TagGroupTrafficView.TagGroup.DELAY) {
            delayTrafficView.visibility = View.GONE
            delayTrafficView.setTag(null)
        }
        if (tagGroup != TagGroupTrafficView.TagGroup.CROWD) {
            crowdTrafficView.visibility = View.GONE
            crowdTrafficView.setTag(null)
        }
        postTrafficView.visibility = View.GONE
    }

    override fun onNearbySelected(route: Route?, direction: Direction?, stop: Stop?) {
        Timber.d("onNearbySelected $route $direction $stop")
        // Any of these may be null, and post builds its entity from whichever are set.
        this.route = route
        this.direction = direction
        this.stop = stop
        showTagContentView()
    }

    override fun onMoreStopClick() {
        Timber.d("onMoreStopClick")
        // The target fragment lets the selection dialog deliver its choice back through
        // onMoreStopSelected.
        val fragment = TrafficTargetSelectionDialogFragment()
        fragment.setTargetFragment(this, 0)
        fragment.show(
            requireFragmentManager(),
            "TrafficTagSelectionDialogFragment"
        )
    }

    override fun onRequestsLocationPermissionClick() {
        Timber.d("onRequestsLocationPermissionClick")
        PermissionUtils.requestNeededPermissions(this, 0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code and grant results are not examined. A dialog appears only when
        // PermissionUtils reports the location permission as blocked, and its positive button
        // opens the app's settings page.
        if (PermissionUtils.isLocationPermissionBlocked(requireActivity())) {
            MaterialAlertDialogBuilder(requireActivity())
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

    override fun onMoreStopSelected(route: Route?, direction: Direction?, stop: Stop?) {
        Timber.d("onMoreStopSelected $route $direction $stop")
        this.route = route
        this.direction = direction
        this.stop = stop

        // Unlike onNearbySelected, where the nearby view made the choice itself, this choice came
        // from the separate dialog, so the nearby view must be told.
        nearbyTrafficView.onMoreStopSelected(route, direction, stop)
        showTagContentView()
    }

    private fun showTagContentView() {
        Timber.v("showTagContentView")
        // DELAY and CROWD open a picker for the exact tag, and the other groups map straight to
        // one fixed tag. A null group does nothing.
        when (tagGroup) {
            TagGroupTrafficView.TagGroup.DELAY -> showDelaySelection()
            TagGroupTrafficView.TagGroup.SMOOTH -> onTagSelected(Alert.Tag.DELAY_ON_TIME)
            TagGroupTrafficView.TagGroup.REROUTE -> onTagSelected(Alert.Tag.REROUTE)
            TagGroupTrafficView.TagGroup.CROWD -> showCrowdSelection()
            TagGroupTrafficView.TagGroup.OUTAGE -> onTagSelected(Alert.Tag.INCIDENT)
            TagGroupTrafficView.TagGroup.MISC -> onTagSelected(Alert.Tag.MISC)
            else -> {
                // do nothing
            }
        }
    }

    private fun showDelaySelection() {
        Timber.v("showDelaySelection")
        showViewAndScrollTo(delayTrafficView)
    }

    private fun showNearbySelection() {
        Timber.v("showNearbySelection")
        // If the nearby view is already shown and a route or stop is known, the flow skips ahead.
        // Otherwise the view is revealed and the sheet is expanded, which needs
        // bottomSheetBehavior from the show listener. A target passed through create then
        // continues immediately.
        if (nearbyTrafficView.visibility == View.VISIBLE && (route != null || stop != null)) {
            showTagContentView()
        } else {
            showViewAndScrollTo(nearbyTrafficView)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

            if (route != null || stop != null) {
                showTagContentView()
            }
        }
    }

    private fun showCrowdSelection() {
        Timber.v("showCrowdSelection")
        showViewAndScrollTo(crowdTrafficView)
    }

    private fun showMessageEdit() {
        Timber.v("showMessageEdit")
        // toTop is false so the scroll lands on the bottom of the message editor rather than its
        // top.
        showViewAndScrollTo(postTrafficView, toTop = false)

        if (keyboardStateListener == null) {
            keyboardStateListener = KeyboardStateListener(postTrafficView)
            scrollView.addOnLayoutChangeListener(keyboardStateListener)
        }
    }

    /**
     * Reveals a step view and, once its layout animation ends, scrolls to its top (or bottom when
     * toTop is false).
     */
    private fun showViewAndScrollTo(view: View, toTop: Boolean = true) {
        // An already visible view gets no listener and no scroll.
        if (view.visibility == View.VISIBLE) return
        // The bottom sheet must already have been set up by the show listener
        bottomSheet
        // The listener is added before the visibility change so it catches the appearing
        // transition. This requires contentFrame to have a LayoutTransition.
        contentFrame.layoutTransition.addTransitionListener(object : LayoutTransition.TransitionListener {
            override fun endTransition(
                transition: LayoutTransition?,
                container: ViewGroup?,
                v: View,
                transitionType: Int
            ) {
                // Posted so the scroll runs after the finished transition's positions settle. It
                // uses the child reported by the transition.
                v.post { scrollView.smoothScrollTo(0, if (toTop) v.top else v.bottom) }
                // Removed after the first end so later transitions do not trigger stale scrolls.
                contentFrame.layoutTransition.removeTransitionListener(this)
            }

            override fun startTransition(
                layoutTransition: LayoutTransition?,
                viewGroup: ViewGroup?,
                view: View,
                i: Int
            ) {
            }
        })
        view.visibility = View.VISIBLE
    }

    /**
     * Last selection step: records the tag and moves on to message editing.
     */
    override fun onTagSelected(tag: Alert.Tag) {
        Timber.v("onTagSelected $tag")
        this.tag = tag
        showMessageEdit()
    }

    /**
     * Keeps the latest text so it is saved in onSaveInstanceState and used by post.
     */
    override fun onContentChanged(content: String) {
        this.content = content
    }

    override fun onSend(content: String?) {
        this.content = content
        post()
    }

    /**
     * Scrolls straight to the editor's current bottom edge, with no layout-transition wait.
     */
    override fun scrollToPostTrafficBottom() {
        Timber.v("scrolling to  " + postTrafficView.bottom)
        scrollView.smoothScrollTo(0, postTrafficView.bottom)
    }

    private fun post() {
        Timber.d("post")
        // Only REROUTE, INCIDENT, MISC or no tag require valid content. For example, DELAY_ON_TIME
        // posts with any message, while MISC with failing content shows an error on the post view
        // and returns without sending or dismissing.
        if (tag in listOf(Alert.Tag.REROUTE, Alert.Tag.INCIDENT, Alert.Tag.MISC, null) && !validateContent(
                content
            )
        ) {
            postTrafficView.onContentError()
            return
        }

        val alert = Alert(Alert.Type.INSTANT)
        alert.message = content
        alert.tag = tag

        // When a stop is known, the alert gets a single entity built from the stop's own route,
        // direction and stop fields.
        stop?.let { stop ->
            val code = stop.routeCode
            val letter = stop.routeLetter
            // Hex of the ARGB int. For example, backColor -14575885 (0xFF2196F3) gives
            // "#ff2196f3".
            val color = "#" + Integer.toHexString(stop.backColor)
            // A decoration of 0 is treated as absent and stored as null.
            val decoration = stop.routeDecoration?.takeIf { it != 0 }
            alert.entities = listOf(
                AlertEntity(
                    routeCode = code,
                    routeLabel = letter,
                    routeColor = color,
                    routeDecoration = decoration,
                    directionCode = stop.directionCode,
                    directionLabel = stop.directionName,
                    stopCode = stop.stopCode,
                    stopLabel = stop.name
                )
            )
        }

        // Runs after the stop block, so when a route is set its entity replaces the stop-based
        // one.
        route?.let { route ->
            val color = "#" + Integer.toHexString(route.backColor)
            val decoration = route.decoration?.takeIf { it != 0 }
            alert.entities = listOf(
                AlertEntity(
                    agencyCode = route.agencyCode,
                    routeCode = route.code,
                    routeLabel = route.letter,
                    routeColor = color,
                    routeDecoration = decoration
                ).apply {
                    // Direction fields are added only when a direction is known, and stop fields
                    // only when both a direction and a stop are known.
                    direction?.let {
                        directionLabel = it.name
                        directionCode = it.code

                        stop?.let { stop ->
                            stopLabel = stop.name
                            stopCode = stop.stopCode
                        }
                    }
                }
            )
        }

        // Context is taken before dismiss. The thanks toast shows and the service starts before
        // the sheet closes.
        displayThanks(requireContext())
        val intent = AlertPostService.create(requireContext(), alert)
        requireContext().startService(intent)
        dismiss()
    }

    private fun displayThanks(context: Context) {
        val emojis = arrayOf("\uD83D\uDC4B", "\uD83D\uDE4C", "\uD83D\uDC4C", "\uD83D\uDC4D", "\uD83E\uDD19", "✌️", "\uD83D\uDD96", "\uD83E\uDD0C", "\uD83E\uDD18", "\uD83E\uDD1D", "✨", "\uD83D\uDCAB")
        BigToast.show(context, emojis, R.string.ui_traffic_post_thanks)
    }

    private fun validateContent(content: String?): Boolean {
        // Uses the non-short-circuit and, so every validator runs. For example, true and true
        // gives true, and any false makes the result false.
        return validators.fold(true) { acc, validator ->
            acc and validator.validate(content)
        }
    }

    companion object {
        /**
         * These keys are shared by the arguments bundle and the saved state.
         */
        const val ARG_CONTENT = "TrafficTargetSelectionDialogFragment.CONTENT"
        private const val ARG_TAG = "TrafficTargetSelectionDialogFragment.TAG"
        private const val ARG_TAG_GROUP = "TrafficTargetSelectionDialogFragment.TAG_GROUP"
        private const val ARG_ROUTE = "TrafficTargetSelectionDialogFragment.ROUTE"
        private const val ARG_DIRECTION = "TrafficTargetSelectionDialogFragment.DIRECTION"
        private const val ARG_STOP = "TrafficTargetSelectionDialogFragment.STOP"

        /**
         * Puts only route, direction and stop into the arguments. Tag, tag group and content start
         * null.
         */
        fun create(route: Route? = null, direction: Direction? = null, stop: Stop? = null) = TrafficPostBottomSheetDialogFragment().apply {
            arguments = bundleOf(
                ARG_ROUTE to route,
                ARG_DIRECTION to direction,
                ARG_STOP to stop
            )
        }
    }
}
