/*
 * Lists the stops fetched by a trip stop's equipment id, each with its next scheduled departure
 * after an ETA shown in the title. Setting transferStop loads the stops in the background through
 * execute. bindStops then builds the adapter, and loadSchedules fills in one upcoming schedule per
 * stop. Changing eta reloads only the schedules, using the stops and adapter kept from the last
 * bind. bindView also starts loading if transferStop was set first, so it can be assigned before
 * or after the view exists.
 */
package net.garvotia.triptracker.ui.card

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.UiThread
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date
import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.Card
import net.garvotia.routes.data.model.TripStop
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.stations.ui.StopRecyclerAdapter
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopActivity
import timber.log.Timber

class TransfersCard(context: Context) : Card(context, R.string.ui_transfers_title, R.layout.card_transfers) {

    private var recyclerView: RecyclerView? = null
    private var adapter: StopRecyclerAdapter? = null
    private var stops: List<Stop>? = null
    /**
     * Tapping a row opens StopActivity for that stop; cluster taps are ignored.
     */
    private val onItemClickListener = object : StopRecyclerAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            adapter?.getItem(position)?.let { stop ->
                val intent = StopActivity.create(context, stop)
                context.startActivity(intent)
            }
        }

        override fun onClusterClick(view: View, position: Int) {
            // No-op
        }
    }

    var transferStop: TripStop? = null
        set(value) {
            field = value

            // Before bindView, recyclerView is null, so loading is left for bindView to start.
            recyclerView?.run {
                if (value != null) loadTransfers(value)
            }

            // Assigning eta runs its setter, which updates the title and may reload schedules; a
            // null departure keeps the previous eta.
            value?.departure?.let { eta = it }
        }

    /**
     * Defaults to the moment the card is created, until a departure or caller replaces it.
     */
    var eta: Date = Date()
        set(value) {
            field = value

            val timeStr = timeFormat.format(value)
            setTitle(context.getString(R.string.ui_transfers_at_title, timeStr))

            // Stops and adapter are only set by bindStops, so a time change before the first bind
            // just retitles the card.
            if (recyclerView != null && stops != null && adapter != null) {
                loadSchedules(stops!!, adapter!!)
            }
        }

    private val timeFormat: DateFormat by lazy { android.text.format.DateFormat.getTimeFormat(context) }

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        recyclerView = contentView as RecyclerView

        transferStop?.let { loadTransfers(it) }
    }

    private fun loadTransfers(stop: TripStop) {
        Timber.d("loadTransfers $stop")
        execute(
            block = {
                val repo = StopsDatabaseGateway()
                repo.getStopsByEquipment(stop.equipmentId)
            },
            onSuccess = ::bindStops,
            onError = ::bindError,
        )
    }

    private fun loadSchedules(
        stops: List<Stop>,
        adapter: StopRecyclerAdapter,
    ) {
        Timber.d("loadSchedules after $eta")
        // The loader stays up until onCompleted calls showContent, on either success or failure.
        showLoader()

        execute(
            block = {
                val schedulesDatabaseGateway = SchedulesDatabaseGateway()

                stops.mapNotNull { stop ->
                    schedulesDatabaseGateway.getNextSchedules(eta, stop.routeId, stop.directionCode, stop.stopId, 1)
                        .firstOrNull()
                }
            },
            onSuccess = {
                adapter.setSchedules(it)
                adapter.notifyDataSetChanged()
            },
            onError = {
                Timber.e(it, "loadSchedules")
                CrashlyticsUtils.logException(it)
            },
            onCompleted = {
                showContent()
            }
        )
    }

    @UiThread
    internal fun bindStops(stops: List<Stop>) {
        Timber.d("bindStops ${stops.size} stops")

        // An empty result hides the whole card rather than showing an empty list.
        if (stops.isEmpty()) {
            hideCard()
            return
        }

        // If the view is not bound yet, the loaded stops are discarded.
        val rv = recyclerView ?: return
        val adapter = StopRecyclerAdapter(context, true, R.layout.list_item_transfer)
        adapter.setOnItemClickListener(onItemClickListener)
        adapter.setOverrideTextPrimaryColor(textPrimaryColor)
        adapter.setStops(stops)
        rv.adapter = adapter

        showContent()

        // Kept so a later eta change can reload schedules without fetching the stops again.
        this.adapter = adapter
        this.stops = stops
        loadSchedules(stops, adapter)
    }

    @UiThread
    internal fun bindError(e: Throwable) {
        Timber.e(e, "loadTransfers $transferStop")
        // Any failure to load transfers hides the card.
        hideCard()
    }
}
