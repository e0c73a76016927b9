/*
 * Shows a trip in progress as a stack of cards: tracker, crowd, actions, trip and transfers.
 * onCreate builds the cards, onViewCreated adds their views to the content frame, and the service
 * callbacks push progress, tag, location and connection state into them. Two shared fields,
 * currentProgress and currentStop, are filled by those callbacks and read by the share and comment
 * actions. onTripTrackerServiceConnected uses views found in onViewCreated, so it must be called
 * after the view exists.
 */
package net.garvotia.triptracker.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.lifecycleScope

import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.coroutines.launch

import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.post.TrafficPostActivity
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.ui.FlatAppBarLayout
import net.garvotia.core.ui.MapViewBaseFragment
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.TripCard
import net.garvotia.triptracker.data.model.TripTrackerProgress
import net.garvotia.triptracker.system.TripTrackerService
import net.garvotia.triptracker.ui.card.TransfersCard
import net.garvotia.triptracker.ui.card.TripCrowdCard
import net.garvotia.triptracker.ui.card.TripTrackerActionsCard
import net.garvotia.triptracker.ui.card.TripTrackerCard

import timber.log.Timber

class TripTrackerFragment : MapViewBaseFragment(), TripTrackerService.TrackerListener {
    private lateinit var appBarLayout: FlatAppBarLayout
    private lateinit var headerIcon: ImageView

    private val stopsDatabaseGateway = StopsDatabaseGateway()
    private lateinit var tripTrackerCard: TripTrackerCard
    private lateinit var tripTrackerActionsCard: TripTrackerActionsCard
    private lateinit var tripCrowdCard: TripCrowdCard
    private lateinit var tripCard: TripCard
    private lateinit var transfersCard: TransfersCard

    /**
     * Stays null until the first onTripProgress, so sharing does nothing before then.
     */
    private var currentProgress: TripTrackerProgress? = null
    /**
     * Starts as the origin stop on connect. It is replaced by the stored Stop once loadCurrentStop
     * finds one. The comment action does nothing while it is null.
     */
    private var currentStop: Stop? = null

    private val onActionClickListener = object : TripTrackerActionsCard.OnActionClickListener {
        override fun onShare() {
            val progress = currentProgress ?: return
            shareProgress(progress)
        }

        override fun onComment() {
            val stop = currentStop ?: return
            startActivity(TrafficPostActivity.create(requireContext(), stop))
        }

        // Sends the cancel intent to the tracking service before closing the host activity.
        override fun onStopTripTrack() {
            requireContext().startService(TripTrackerService.cancel(requireContext()))
            requireActivity().finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tripTrackerCard = TripTrackerCard(requireContext())
        tripTrackerCard.callback = object : TripTrackerCard.Callback {
            override fun onChangeDestinationClick(originStop: Stop) {
                TripTrackerBottomSheetDialogFragment.create(
                    originStop,
                ).show(childFragmentManager, "TrackerBottomSheetDialogFragment")
            }

            // Once the destination is reached, crowd reporting and the share and comment actions
            // are hidden.
            override fun onDestinationReached() {
                tripCrowdCard.hideCard()
                tripTrackerActionsCard.hideCard()
            }

            override fun onCloseClick() {
                requireActivity().finish()
            }
        }
        tripCrowdCard = TripCrowdCard(requireContext())
        // The listener has to be attached here, before the card's view is built in onViewCreated.
        tripTrackerActionsCard = TripTrackerActionsCard(requireContext()).also {
            it.onActionClickListener = onActionClickListener
        }
        tripCard = TripCard(requireContext())
        transfersCard = TransfersCard(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(
            R.layout.fragment_trip_tracker,
            container,
            false,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appBarLayout = view.findViewById(R.id.appBarLayout)
        headerIcon = view.findViewById(R.id.headerIcon)

        val contentFrame = view.findViewById<ViewGroup>(R.id.fragmentContentFrame)
        // The cards are appended in this fixed order, one after another, inside the content frame.
        contentFrame.addView(tripTrackerCard.getView(contentFrame))
        contentFrame.addView(tripCrowdCard.getView(contentFrame))
        contentFrame.addView(tripTrackerActionsCard.getView(contentFrame))
        contentFrame.addView(tripCard.getView(contentFrame))
        contentFrame.addView(transfersCard.getView(contentFrame))
    }

    /**
     * Tints the app bar icon and every card with the origin stop's backColor. The divider uses the
     * outlineVariant of a palette derived from that same color. Then it hands the origin stop, the
     * destination stop and the crowd tag to the matching cards.
     */
    fun onTripTrackerServiceConnected(tripTrackerProgress: TripTrackerProgress, tag: Alert.Tag?) {
        currentStop = tripTrackerProgress.originStop
        val color = tripTrackerProgress.originStop.backColor
        val routeColorPalette = RouteColorPalette.of(requireContext(), color)

        appBarLayout.setDividerColor(routeColorPalette.outlineVariant)
        headerIcon.backgroundTintList = ColorStateList.valueOf(color)
        tripTrackerCard.setTintColor(color)
        tripCard.setTintColor(color)
        tripCrowdCard.setTintColor(color)
        tripTrackerActionsCard.setTintColor(color)
        transfersCard.setTintColor(color)

        tripTrackerCard.onTripTrackerServiceConnected(tripTrackerProgress)
        tripCrowdCard.setTag(tag)
        tripCard.setStop(tripTrackerProgress.originStop)
        // The transfers card treats the trip's destination stop as the stop where the transfer
        // happens.
        transfersCard.transferStop = tripTrackerProgress.destinationStop
    }

    fun onTripTrackerServiceDisconnected() {
        tripTrackerCard.onTripTrackerServiceDisconnected()
    }

    override fun onTripProgress(tripTrackerProgress: TripTrackerProgress) {
        currentProgress = tripTrackerProgress
        tripTrackerCard.onTripProgress(tripTrackerProgress)
        loadCurrentStop(tripTrackerProgress)
        // The ETA is only pushed when present, so a progress update without one leaves the card's
        // previous ETA in place.
        tripTrackerProgress.eta?.let { transfersCard.eta = it }
    }

    override fun onTagChanged(tag: Alert.Tag?) {
        Timber.i("onTagChanged $tag")
        tripCrowdCard.setTag(tag)
    }

    /**
     * Resolves the full Stop only when the progress is not marked isNextStop and has a stop. The
     * lookup uses the route and stop codes and runs in lifecycleScope, so it is cancelled with the
     * fragment's lifecycle. A null lookup result keeps the previous currentStop.
     */
    private fun loadCurrentStop(tripTrackerProgress: TripTrackerProgress) {
        val stop = tripTrackerProgress.stop
        if (!tripTrackerProgress.isNextStop && stop != null) {
            lifecycleScope.launch {
                stopsDatabaseGateway.getStop(stop.routeCode, stop.stopCode)?.let {
                    currentStop = it
                }
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        tripTrackerCard.onLocationChanged(location)
    }

    override fun onTripStart(tripTrackerProgress: TripTrackerProgress) {
        super.onTripStart(tripTrackerProgress)
    }

    override fun onTripStop() {
    }

    /**
     * Returns silently without a current stop or an ETA. When the current stop's id equals the
     * destination's, the shorter "arriving" message is used.
     */
    private fun shareProgress(progress: TripTrackerProgress) {
        val destinationStop = progress.destinationStop
        val stop = progress.stop ?: return
        val eta = progress.eta ?: return
        val isArriving = stop.id == destinationStop.id

        // The delay is clamped to at least 1 ms. An ETA 90 s ahead gives 90000 ms, which becomes
        // 90 s. An ETA already passed gives 1 ms, which toSeconds truncates to 0.
        val delayInMillis = max(1L, eta.time - System.currentTimeMillis())
        val timeDelay = FormatUtils.formatMinutesFromSec(
            requireContext(),
            TimeUnit.MILLISECONDS.toSeconds(delayInMillis),
        )

        val text = if (isArriving) {
            requireContext().getString(
                R.string.ui_tripTracker_share_arriving,
                destinationStop.name,
                timeDelay,
            )
        } else {
            requireContext().getString(
                R.string.ui_tripTracker_share,
                stop.name,
                destinationStop.name,
                timeDelay,
            )
        }

        // Plain-text share intent wrapped in a chooser. The analytics event is logged after the
        // chooser is started, not after the user picks a target.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.ui_share),
            ),
        )
        FirebaseEvents.logTrackerShare()
    }
}
