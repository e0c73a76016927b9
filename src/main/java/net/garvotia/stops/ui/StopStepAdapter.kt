/*
 * Shows a list of stops as step rows, with three row kinds chosen from each Stop: header rows have
 * stopId -1, inactive rows have order -1, and every other row is an active step. setStops replaces
 * the list under its lock and starts loadRoutes. loadRoutes looks up routes for each stop on the
 * IO dispatcher and hands each non-empty result back to the main thread, where it goes into
 * routesMap and that row is rebound. Binding reads routesMap and the nearest-stop fields. Header
 * rows are pinned through the sticky-header callbacks, which add elevation and a background while
 * pinned.
 */
package net.garvotia.stops.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.jay.widget.StickyHeaders

import java.util.Collections
import java.util.Date
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garvotia.R
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.DistanceUtils
import net.garvotia.core.ui.compose.RouteDecoration
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.ui.GridRoutesView
import net.garvotia.stops.data.model.Stop

/**
 * color and lightColor go to every active step row, and date only feeds the header text.
 */
class StopStepAdapter(
    context: Context,
    var color: Int,
    var darkColor: Int,
    var lightColor: Int,
    var date: Date
) :
    RecyclerView.Adapter<StopStepAdapter.ViewHolder>(),
    CoroutineScope,
    StickyHeaders,
    StickyHeaders.ViewSetup {

    /**
     * These view types come from getItemViewType, which derives them from stopId and order instead
     * of storing them on the item.
     */
    companion object {
        const val TYPE_ACTIVE = 0
        const val TYPE_INACTIVE = 1
        const val TYPE_HEADER = 2
    }

    /**
     * Holds the single row that shows a distance, and NO_POSITION marks no row. Changing these
     * fields redraws nothing; rows pick up the new values the next time they are bound.
     */
    var nearestPosition = RecyclerView.NO_POSITION
    var nearestDistance = 0f

    private var onClickListener: ((Stop) -> Unit)? = null
    /**
     * Cancelled by clearRoutes and replaced only inside loadRoutes, so each load runs under a
     * fresh job.
     */
    private var job: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    val isEmpty: Boolean
        get() = itemCount == 0

    /**
     * Collections.synchronizedList locks on the wrapper itself, so the synchronized(objects)
     * blocks below share its monitor and make clear-plus-addAll atomic for readers.
     */
    private val objects: MutableList<Stop> by lazy { Collections.synchronizedList(mutableListOf()) }
    private val layoutInflater by lazy { LayoutInflater.from(context) }

    private val routeDatabaseGateway by lazy { RoutesDatabaseGateway() }
    /**
     * Keyed by stopId and written only on the main thread. A stop with no entry gives null, and
     * the bind methods pass that null straight to setRoutes.
     */
    private val routesMap by lazy { LongSparseArray<List<Route>>() }

    private var headerElevatedBackground: Drawable? = null
    private var headerElevation: Float = 0f

    /**
     * The theme's window background drawable is resolved once here and reused for every pinned
     * header.
     */
    init {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)
        headerElevatedBackground = ContextCompat.getDrawable(context, typedValue.resourceId)
        headerElevation = context.resources.getDimension(R.dimen.header_elevation)
    }

    fun setOnClickListener(listener: (Stop) -> Unit) {
        onClickListener = listener
    }

    /**
     * TYPE_INACTIVE and any unknown view type both fall through to the stop-point layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        return when (viewType) {
            TYPE_HEADER -> {
                view = layoutInflater.inflate(R.layout.list_item_header, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_ACTIVE -> {
                view = layoutInflater.inflate(R.layout.list_item_step, parent, false)
                ViewHolder(view)
            }
            else -> {
                view = layoutInflater.inflate(R.layout.list_item_stop_point, parent, false)
                InactiveViewHolder(view)
            }
        }
    }

    /**
     * Uses the same stopId -1 test as TYPE_HEADER, so sticky rows and header rows always match.
     */
    override fun isStickyHeader(position: Int): Boolean {
        val item = synchronized(objects) {
            objects[position]
        }
        return item.stopId == -1L
    }

    override fun setupStickyHeaderView(stickyHeader: View) {
        ViewCompat.setElevation(stickyHeader, headerElevation)
        stickyHeader.background = headerElevatedBackground
    }

    /**
     * Undoes setupStickyHeaderView so the header looks like a plain row again once it scrolls back
     * into the list.
     */
    override fun teardownStickyHeaderView(stickyHeader: View) {
        ViewCompat.setElevation(stickyHeader, 0f)
        stickyHeader.background = null
    }

    override fun getItemViewType(position: Int): Int {
        val item = synchronized(objects) {
            objects[position]
        }

        return when {
            item.stopId == -1L -> TYPE_HEADER
            item.order == -1 -> TYPE_INACTIVE
            else -> TYPE_ACTIVE
        }
    }

    /**
     * The last position never counts as a header. With 5 items, position 4 returns false. On an
     * empty list, position < -1 is false, so objects is never indexed.
     */
    fun isHeader(position: Int): Boolean {
        return position < itemCount - 1 && getItemViewType(position) == TYPE_HEADER
    }

    override fun getItemCount(): Int {
        return synchronized(objects) {
            objects.size
        }
    }

    /**
     * The empty check guards against a bind arriving after setStops has emptied the list.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        synchronized(objects) {
            if (objects.isEmpty()) return
        }

        when (viewHolder) {
            is InactiveViewHolder -> onBindViewHolderInactive(viewHolder, position)
            is HeaderViewHolder -> onBindViewHolderHeader(viewHolder, position)
            else -> onBindViewHolderActive(viewHolder, position)
        }
    }

    /**
     * On today's date, the lowercased today string is used. Otherwise ui_datetime_on is filled
     * with the weekday and date. Either result is then placed into ui_stops_inactives.
     */
    private fun onBindViewHolderHeader(holder: HeaderViewHolder, i: Int) {
        val view = holder.itemView as TextView
        val temporal = when {
            CalendarUtils.isToday(date) -> view.context.getString(R.string.ui_datetime_today)
                .lowercase(Locale.getDefault())
            else -> view.context.getString(
                R.string.ui_datetime_on,
                view.context.formatDate(date)
            )
        }
        view.text = view.context.getString(R.string.ui_stops_inactives, temporal)
    }

    private fun Context.formatDate(date: Date): String {
        return DateUtils.formatDateTime(
            this,
            date.time,
            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE
        )
    }

    /**
     * invalidateStopStepDrawable is called only after every step setter has run. The distance is
     * set or cleared on every bind because holders are reused across positions.
     */
    private fun onBindViewHolderActive(holder: ViewHolder, i: Int) {
        val item: Stop
        synchronized(objects) {
            item = objects[i]
        }

        val itemView = holder.itemView as StopStepView
        itemView.setText(item.name)
        itemView.setColor(color, lightColor)
        itemView.setStyle(item.stepStyle)
        itemView.setDepth(item.stepDepth)
        itemView.setDepthsVisibility(item.stepDepthsVisibility)
        itemView.setOrientationTop(item.stepOrientationTop)
        itemView.setOrientationBottom(item.stepOrientationBottom)
        itemView.setOtherLinesTopStyle(item.stepOtherLinesStyleTop)
        itemView.setOtherLinesBottomStyle(item.stepOtherLinesStyleBottom)
        itemView.setRoutes(routesMap.get(item.stopId))
        itemView.invalidateStopStepDrawable()

        if (nearestPosition == i) {
            itemView.setDistance(DistanceUtils.formatDist(nearestDistance))
        } else {
            itemView.setDistance(null)
        }
    }

    /**
     * Each visible part is reset in both branches, so a recycled holder keeps nothing from its
     * last position.
     */
    private fun onBindViewHolderInactive(holder: InactiveViewHolder, i: Int) {
        val item: Stop
        synchronized(objects) {
            item = objects[i]
        }

        holder.itemSymbol.backgroundTintList = ColorStateList.valueOf(item.backColor)
        holder.itemTitle.text = item.name

        holder.itemRoutes.let {
            val matchingRoutes = routesMap.get(item.stopId)
            it.setRoutes(matchingRoutes)
            // A null or empty route list hides the grid.
            it.isVisible = matchingRoutes?.isNotEmpty() ?: false
        }

        holder.itemDistance.let {
            if (nearestPosition == i) {
                it.isVisible = true
                it.text = DistanceUtils.formatDist(nearestDistance)
            } else {
                it.isVisible = false
                it.text = null
            }
        }

        holder.itemLocation.let {
            if (nearestPosition == i) {
                it.isVisible = true
                it.drawable.let {
                    if (it is Animatable) it.start()
                }
            } else {
                it.isVisible = false
                // Stopping the animation here halts any animation a recycled holder kept from
                // being the nearest row.
                it.drawable.let {
                    if (it is Animatable) it.stop()
                }
            }
        }
    }

    /**
     * No notification is issued here. Rows are notified only from loadRoutes, once per stop that
     * has matching routes.
     */
    fun setStops(items: List<Stop>) {
        synchronized(objects) {
            objects.clear()
            objects.addAll(items)
        }
        loadRoutes()
    }

    /**
     * Cancels any pending lookups before emptying the map, so no late result refills it. Then
     * every row is rebound without routes.
     */
    fun clearRoutes() {
        stop()
        routesMap.clear()
        notifyDataSetChanged()
    }

    private fun stop() {
        job.cancel()
    }

    /**
     * An empty list returns before routesMap is cleared, so old entries stay in that case.
     */
    private fun loadRoutes() {
        synchronized(objects) {
            if (objects.isEmpty()) return
        }

        routesMap.clear()

        // Cancelling stops results for a replaced list from being appended. The new SupervisorJob
        // is needed because launching under the cancelled job would cancel at once.
        job.cancel()
        job = SupervisorJob()

        launch(Dispatchers.IO) {
            // Copying under the lock lets the database loop run without holding it, while setStops
            // may swap the list.
            val iterableObjects = synchronized(objects) {
                objects.toMutableList()
            }
            // For example, routes id 1 and id 2 with no decoration plus id 3 and id 4 sharing one
            // decoration keep 1, 2 and 3. A route whose id equals the stop's routeId is dropped
            // first.
            iterableObjects.forEachIndexed { index, stop ->
                // Keep one route per decoration; undecorated routes are distinguished by id.
                val matchingRoutes = routeDatabaseGateway.getRoutesByEquipment(stop.equipmentId)
                    .filter { it.id != stop.routeId }
                    .distinctBy { if (it.decoration == RouteDecoration.DECORATION_NONE) it.id else it.decoration }
                if (matchingRoutes.isNotEmpty()) {
                    // routesMap is touched only on the main thread, the same thread that binds
                    // rows, so it needs no lock. index comes from the snapshot.
                    withContext(Dispatchers.Main) {
                        // append is cheapest for increasing keys, but out-of-order stopIds still
                        // land correctly.
                        routesMap.append(stop.stopId, matchingRoutes)
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Inactive and header holders inherit this click handling. Positions that are NO_POSITION and
     * header rows are ignored, so the listener only ever gets stop rows.
     */
    open inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION && getItemViewType(position) != TYPE_HEADER) {
                onClickListener?.invoke(objects[position])
            }
        }

    }

    /**
     * Child views are looked up once per holder instead of on every bind.
     */
    inner class InactiveViewHolder(view: View) : ViewHolder(view) {

        var itemSymbol: ImageView = view.findViewById(R.id.itemSymbol)
        var itemTitle: TextView = view.findViewById(R.id.itemTitle)
        var itemLocation: ImageView = view.findViewById(R.id.itemLocation)
        var itemRoutes: GridRoutesView = view.findViewById(R.id.itemRoutes)
        var itemDistance: TextView = view.findViewById(R.id.itemDistance)

    }

    /**
     * The header layout's root must be a TextView, because onBindViewHolderHeader casts itemView
     * to one.
     */
    inner class HeaderViewHolder(view: View) : ViewHolder(view)

}
