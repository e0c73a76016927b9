/*
 * Shows one itinerary passed in the fragment arguments: a header with the destination and a
 * subtitle of duration, walk time, wait time and an optional price, above a list of its legs with
 * wait legs left out. After the list adapter is built, ongoing forecasts are loaded through
 * execute and their route codes handed to the adapter. Leg taps go to the host activity through
 * Callback; shortcut taps look up a direction or bike equipment before opening a stop or equipment
 * screen; perturbation taps open route traffic. onCreate must set the itinerary before
 * onViewCreated binds it, and bindItinerary sets adapter before the forecast result uses it.
 */
package net.garvotia.itineraries.ui

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.collection.ArraySet
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.NumberFormat
import java.util.ArrayList
import java.util.Currency
import java.util.Date
import java.util.concurrent.TimeUnit

import net.garvotia.R
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.alerts.ui.RouteTrafficActivity
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.DividerItemDecoration
import net.garvotia.core.ui.MapViewBaseFragment
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.stops.ui.StopActivity

import timber.log.Timber

class ItineraryDetailsFragment : MapViewBaseFragment() {
    private lateinit var itinerary: Itinerary

    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: LegAdapter

    private val onLegClickListener = object : LegAdapter.OnLegClickListener {
        // Forwarded only when the host activity implements Callback; otherwise the click is
        // dropped.
        override fun onLegClick(leg: Itinerary.Leg) {
            (activity as? Callback)?.onLegClick(leg)
        }

        override fun onShortcutClick(leg: Itinerary.Leg) {
            showMoreDetailsDialog(leg)
        }

        override fun onPerturbationClick(leg: Itinerary.Leg) {
            showRouteTraffic(leg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = requireArguments()
        // The !! throws when the arguments hold no Itinerary under ITINERARY, so the fragment must
        // be built through create.
        itinerary = bundle.getParcelable<Itinerary>(ITINERARY)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_itinerary_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById<RecyclerView>(android.R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(DividerItemDecoration(requireContext()))
        }

        // Runs after recyclerView is assigned, because bindItinerary installs the adapter on it.
        bindItinerary(view)
    }

    private fun bindItinerary(view: View) {
        Timber.d("bindItinerary ${itinerary}")
        view.findViewById<TextView>(R.id.headerTitle).apply {
            text = itinerary.destination
        }

        view.findViewById<TextView>(R.id.headerSubtitle).apply {
            // The text color is passed so the walk and wait icons are tinted to match the subtitle
            // text.
            text = buildSubtitle(itinerary, currentTextColor)
            // Clears any transformation from the layout or style so the subtitle with its spans is
            // shown as built.
            transformationMethod = null
        }

        val adapterItems = itinerary.legs.filterWaitLegs()
        adapter = LegAdapter(
            requireContext(),
            adapterItems,
            onLegClickListener
        ).apply {
            // The bike warning layout is given only when the itinerary has a bike leg; otherwise 0
            // is passed.
            setHeaderView(if (itinerary.hasBikesLeg()) R.layout.view_itinerary_bikes_warning else 0)
        }
        recyclerView.adapter = adapter

        // Started only after adapter is assigned, since the success callback calls
        // adapter.setDisturbedRoutes.
        fetchForecasts()
    }

    private fun fetchForecasts() {
        Timber.d("fetchForecasts")
        // Keeps ongoing forecasts that have targets, takes the route code of every target entity
        // and collects them into a set, so a route named by several forecasts appears once; a null
        // entities list or route code makes the block throw.
        execute(
            block = {
                val alertsRepository = AlertsRepository()
                alertsRepository.getForecasts()
                    .filter { it.isOngoing && it.hasTargets() }
                    .flatMap { it.entities!! }
                    .map { it.routeCode!! }
                    .toArraySet()
            },
            onSuccess = {
                adapter.setDisturbedRoutes(it)
            }
        )
    }

    /**
     * ArraySet keeps a single copy of each element, which removes duplicate route codes.
     */
    private fun <T> Iterable<T>.toArraySet() = toCollection(ArraySet())

    /**
     * Builds "duration • walk • wait", adding " • price" for a paid regular fare; each part is a
     * string from FormatUtils, and the walk and wait parts begin with an icon.
     */
    private fun buildSubtitle(itinerary: Itinerary, textColor: Int): CharSequence {
        val durationString =
            FormatUtils.formatMinutesFromSec(requireContext(), itinerary.getDuration(TimeUnit.SECONDS))
        val walkTimeString =
            FormatUtils.formatMinutesFromSec(requireContext(), itinerary.walkTime)
        val waitingTimeString =
            FormatUtils.formatMinutesFromSec(requireContext(), itinerary.waitingTime)

        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource; the bounds set its size to the intrinsic one for the
        // image span.
        val walkIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_planner_walk_16dp)!!
            .mutate().apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                DrawableCompat.setTint(this, textColor)
            }
        val walkIconSpan = CenterImageSpan(walkIcon)

        val waitIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_planner_wait_16dp)!!
            .mutate().apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                DrawableCompat.setTint(this, textColor)
            }
        val waitIconSpan = CenterImageSpan(waitIcon)

        // The first of the two leading spaces is replaced on screen by the icon span over range 0
        // to 1, and the second leaves a gap before the time.
        val walkTimeSpannable = SpannableString("  $walkTimeString").apply {
            setSpan(walkIconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val waitTimeSpannable = SpannableString("  $waitingTimeString").apply {
            setSpan(waitIconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return SpannableStringBuilder(durationString).apply {
            append(" ")
                .append("•")
                .append(" ")
                .append(walkTimeSpannable)
                .append(" ")
                .append("•")
                .append(" ")
                .append(waitTimeSpannable)

            // The price is only shown for a non-free regular fare
            itinerary.fare?.fareType?.regular?.takeIf { it.cents > 0 }?.let {
                // The cents are turned into units, e.g. 250 cents becomes 2.5, and formatted with
                // the device locale's currency format using the fare's currency code.
                val price = NumberFormat.getCurrencyInstance().apply {
                    currency = Currency.getInstance(it.currency.code)
                }.format(it.cents / 100f)

                append(" ")
                    .append("•")
                    .append(" ")
                    .append(price)
            }
        }
    }

    /**
     * Drops legs whose mode is exactly "WAIT"; waiting still shows in the subtitle through
     * waitingTime.
     */
    private fun List<Itinerary.Leg>.filterWaitLegs(): List<Itinerary.Leg> {
        return filterTo(ArrayList(size)) { leg -> "WAIT" != leg.mode }
    }

    /**
     * Returns silently when either end of the leg or either stop code is missing; the direction is
     * looked up for the current date, and a missing one makes the block throw and is only logged
     * in onError.
     */
    private fun showRouteTraffic(leg: Itinerary.Leg) {
        val startStop = leg.from ?: return
        val endStop = leg.to ?: return
        val routeCode = leg.routeCode!!
        val startStopCode = startStop.extractStopCode() ?: return
        val endStopCode = endStop.extractStopCode() ?: return

        execute(
            block = {
                val directionsDatabaseGateway = DirectionsDatabaseGateway()

                directionsDatabaseGateway.getDirection(
                    Date(),
                    routeCode,
                    startStopCode,
                    endStopCode,
                )!!
            },
            onSuccess = { direction ->
                startActivity(RouteTrafficActivity.create(requireContext(), routeCode, direction.code))
            },
            onError = { error ->
                Timber.e(error, "Direction not found with $startStopCode → $endStopCode on route $routeCode")
            }
        )
    }

    /**
     * Only transit and bicycle legs open a screen; legs of any other mode, or legs without both
     * ends, do nothing.
     */
    private fun showMoreDetailsDialog(leg: Itinerary.Leg) {
        val from = leg.from ?: return
        val to = leg.to ?: return

        if (leg.isTransitMode) {
            val routeCode = leg.routeCode ?: return
            val startStopCode = from.extractStopCode() ?: return
            val endStopCode = to.extractStopCode() ?: return
            // Date takes milliseconds, so the direction is resolved for the moment the leg starts
            // rather than now, and the same start time goes to StopActivity.
            val baseTime = Date(leg.startTime)
            execute(
                block = {
                    val directionsDatabaseGateway = DirectionsDatabaseGateway()

                    directionsDatabaseGateway.getDirection(
                        baseTime,
                        routeCode,
                        startStopCode,
                        endStopCode,
                    )!!
                },
                onSuccess = { direction ->
                    startActivity(
                        StopActivity.create(
                            requireContext(),
                            routeCode,
                            direction.code,
                            startStopCode,
                            leg.startTime,
                            requireActivity().intent,
                        )
                    )
                },
                onError = { error ->
                    Timber.e(error, "Direction not found with $startStopCode → $endStopCode on route $routeCode")
                }
            )
        } else if (leg.isBicycleMode) {
            // The bike share station is read from the leg's starting point; a lookup that returns
            // null makes the block throw, and the failure is logged as a warning.
            execute(
                block = {
                    val equipmentsDatabaseGateway = EquipmentsDatabaseGateway()
                    equipmentsDatabaseGateway.getById(from.bikeShareId, Equipment.Type.TYPE_BIKE)!!
                },
                onSuccess = { bike ->
                    startActivity(EquipmentActivity.create(context = requireContext(), equipment = bike))
                },
                onError = { error ->
                    Timber.w(error, "Equipment not found : #${from.bikeShareId}")
                }
            )
        }
    }

    /**
     * Implemented by the host activity to receive taps on a leg row.
     */
    interface Callback {
        fun onLegClick(leg: Itinerary.Leg)
    }

    companion object {
        /**
         * Stores the itinerary as a parcelable under ITINERARY, which onCreate reads back.
         */
        fun create(itinerary: Itinerary): ItineraryDetailsFragment {
            val arguments = Bundle().apply {
                putParcelable(ITINERARY, itinerary)
            }
            return ItineraryDetailsFragment().apply {
                this.arguments = arguments
            }
        }

        private const val ITINERARY = "ItineraryFragment.ITINERARY"
    }
}
