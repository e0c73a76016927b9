/*
 * Binds a list of Stop objects into RecyclerView rows, each showing a route badge, a direction
 * title, an optional cluster marker icon and a departure text. Stops, clusters, realtime
 * departures and planned departures are kept in separate collections filled through setters. At
 * bind time a stop is joined to a cluster by equal position and to both schedule maps by its
 * scheduleKey. A realtime entry wins over a planned one for the same stop. Clicks go from the
 * ViewHolder to the listener, which should be set before holders are created, since each holder
 * keeps the listener it was built with.
 */
package net.garvotia.stations.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.RecyclerView

import java.text.DateFormat

import net.garvotia.R
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.MapUtils
import net.garvotia.routes.ui.RouteView
import net.garvotia.schedules.data.model.RealtimeSchedule
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.stations.data.model.StopCluster
import net.garvotia.stops.data.model.Stop

/**
 * Adapter d'affichage de points d'arrêts.
 */
class StopRecyclerAdapter(
    private val context: Context,
    /**
     * Afficher les heures de passage au lieu des délais.
     */
    private val showTimeInsteadOfDelay: Boolean = false,
    /**
     * Layout utilisé pour afficher les éléments.
     */
    private val layoutResId: Int = R.layout.list_item_stop_point_small,
    private val stops: MutableList<Stop> = mutableListOf(),
    private val stopClusters: MutableList<StopCluster> = mutableListOf()
) : RecyclerView.Adapter<StopRecyclerAdapter.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Created on first use, following the device's 12/24 hour setting; it is only needed when
     * planned departures are shown as clock times.
     */
    private val timeFormat: DateFormat by lazy { android.text.format.DateFormat.getTimeFormat(context) }
    /**
     * Both maps are keyed by schedule key and looked up with stop.scheduleKey, so a stop with no
     * matching key simply shows no departure.
     */
    private val schedules = ArrayMap<String, Schedule>()
    private val realtimeSchedules = ArrayMap<String, RealtimeSchedule>()
    /**
     * Null keeps the layout's own text colours; once set, the title and time of every row bound
     * afterwards use it.
     */
    private var overrideTextPrimaryColor: Int? = null
    private var onItemClickListener: OnItemClickListener? = null
    private var showStopName = false

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
        fun onClusterClick(v: View, position: Int)
    }

    fun setOverrideTextPrimaryColor(color: Int) {
        overrideTextPrimaryColor = color
    }

    /**
     * Replaces the whole list rather than merging, then redraws every row.
     */
    fun setStops(objects: List<Stop>) {
        stops.clear()
        stops.addAll(objects)
        notifyDataSetChanged()
    }

    fun setStopClusters(objects: List<StopCluster>) {
        stopClusters.clear()
        stopClusters.addAll(objects)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Stop = stops[position]

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Null or empty input clears all realtime entries; for two entries with the same key the later
     * one is kept.
     */
    fun setRealtimeSchedules(collection: Collection<RealtimeSchedule>?) {
        realtimeSchedules.clear()
        collection?.forEach {
            realtimeSchedules[it.key] = it
        }
        notifyDataSetChanged()
    }

    /**
     * Merges into the existing map without clearing it, and neither this nor addSchedule notifies
     * the adapter, so rows pick up new departures only on their next bind.
     */
    fun setSchedules(schedules: List<Schedule>) {
        schedules.forEach { addSchedule(it) }
    }

    fun addSchedule(schedule: Schedule) {
        this.schedules[schedule.key] = schedule
    }

    private fun findRealtimeSchedule(stop: Stop): RealtimeSchedule? =
        realtimeSchedules[stop.scheduleKey]

    private fun findSchedule(stop: Stop): Schedule? =
        schedules[stop.scheduleKey]

    /**
     * The listener is captured at construction, so replacing it later only affects holders created
     * afterwards.
     */
    inner class ViewHolder(itemView: View, private val mOnItemClickListener: OnItemClickListener?) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var itemRoute: RouteView = itemView.findViewById(R.id.itemRoute)
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        var itemTime: TextView = itemView.findViewById(R.id.itemTime)
        /**
         * The cluster view is optional because some layouts passed as layoutResId may not contain
         * it; clicks on it are routed to onClusterClick instead of onItemClick.
         */
        var itemCluster: ImageView? = itemView.findViewById<ImageView>(R.id.itemCluster)?.also {
            it.setOnClickListener(this)
        }

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // NO_POSITION is returned while the item is being removed or the layout is pending,
            // and such clicks are dropped.
            val position = adapterPosition
            mOnItemClickListener?.let {
                if (position != RecyclerView.NO_POSITION) {
                    // Identity comparison tells the cluster icon apart from the row itself, which
                    // shares this click handler.
                    if (v === itemCluster) {
                        it.onClusterClick(v, position)
                    } else {
                        it.onItemClick(v, position)
                    }
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(layoutResId, parent, false)
        return ViewHolder(view, onItemClickListener)
    }

    /**
     * Linear scan returning the first cluster whose position equals the stop's, so each bind costs
     * time proportional to the number of clusters.
     */
    private fun findStopCluster(stop: Stop): StopCluster? {
        for (stopCluster in stopClusters) {
            if (stopCluster.position == stop.position) {
                return stopCluster
            }
        }
        return null
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stop = stops[position]
        val stopCluster = findStopCluster(stop)

        // Visibility is set in both branches because holders are recycled and would otherwise keep
        // the previous row's icon.
        holder.itemCluster?.apply {
            if (stopCluster != null) {
                val bitmap =
                    MapUtils.createBitmap(
                        holder.itemRoute.context,
                        stopCluster.name,
                        R.style.StopClusterMapMarker
                    )
                setImageBitmap(bitmap)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        holder.itemRoute.setRoute(
            routeColor = stop.backColor,
            routeLetter = stop.routeLetter,
            decoration = stop.routeDecoration
        )

        val title = if (showStopName) {
            FormatUtils.formatDirection(stop = stop.name, direction = stop.directionName)
        } else {
            FormatUtils.formatDirection(direction = stop.directionName)
        }
        holder.itemTitle.text = title

        holder.itemTime.apply {
            // For example, a stop with a realtime entry shows its formatted delay; without one, a
            // planned departure shows as a clock time or a relative value depending on
            // showTimeInsteadOfDelay; with neither, the time view is hidden.
            val departureFormat = findRealtimeSchedule(stop)?.let { realtimeSchedule ->
                FormatUtils.formatDeparture(this@StopRecyclerAdapter.context, realtimeSchedule.delay)
            } ?: findSchedule(stop)?.let { schedule ->
                if (showTimeInsteadOfDelay) {
                    timeFormat.format(schedule.departure)
                } else {
                    FormatUtils.formatDeparture(this@StopRecyclerAdapter.context, schedule.departure)
                }
            }

            if (departureFormat != null) {
                text = departureFormat
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }

            // Resource id 0 removes the drawable, so a recycled row does not keep the realtime
            // icon of an earlier stop.
            val icon = if (findRealtimeSchedule(stop) != null) R.drawable.ic_realtime else 0
            setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
        }

        overrideTextPrimaryColor?.let {
            holder.itemTitle.setTextColor(it)
            holder.itemTime.setTextColor(it)
        }
    }

    override fun getItemCount(): Int {
        // Only stops make rows; clusters are shown as icons inside stop rows and do not add to the
        // count.
        return stops.size
    }
}
