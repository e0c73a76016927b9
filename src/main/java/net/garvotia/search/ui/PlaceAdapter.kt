/*
 * Shows search results in a RecyclerView: equipment places first, then other places, then a footer
 * row when places is not empty, with Action rows bound as plain text. Callers fill the equipments
 * or places lists, and build() merges them into objects, which is what every adapter callback
 * reads. Stop rows load their routes through lifecycleOwner.execute and keep the filtered result
 * in an LruCache keyed by place id. Each PlaceViewHolder records its current place and pending
 * job, so a recycled row cancels its old load and ignores results for a place it no longer shows.
 */
package net.garvotia.search.ui

import android.app.ActivityManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LruCache
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import java.util.Locale
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.ui.GridRoutesView
import net.garvotia.search.data.model.Action
import net.garvotia.search.data.model.Place
import net.garvotia.search.data.model.PlaceResultItem

class PlaceAdapter(
    val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val callback: Callback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list that is actually displayed; rebuilt from equipments and places by build().
     */
    private val objects = mutableListOf<PlaceResultItem>()
    /**
     * Source lists kept apart so that setEquipments and setPlaces can each replace one group
     * without touching the other.
     */
    private val equipments = mutableListOf<PlaceResultItem>()
    private val places = mutableListOf<PlaceResultItem>()

    private val layoutInflater: LayoutInflater
    private val routesDatabaseGateway = RoutesDatabaseGateway()
    /**
     * The value type is LruCache's default sizeOf of 1 per entry, so the limit counts place ids,
     * not bytes.
     */
    private val routesCache: LruCache<Long, List<Route>>

    companion object {
        private val imageMap = mapOf(
            null to R.drawable.ic_item_place,
            "cafe" to R.drawable.ic_amenity_cafe,
            "bar" to R.drawable.ic_amenity_bar,
            "pub" to R.drawable.ic_amenity_pub,
            "food" to R.drawable.ic_amenity_food,
            "school" to R.drawable.ic_amenity_school,
            "library" to R.drawable.ic_amenity_library,
            "museum" to R.drawable.ic_amenity_museum,
            "train_station" to R.drawable.ic_amenity_train_station,
            "airport" to R.drawable.ic_amenity_airport,
            "bus_stop" to R.drawable.ic_amenity_bus_stop,
            "parking" to R.drawable.ic_amenity_parking,
            "health" to R.drawable.ic_amenity_health,
            "cinema" to R.drawable.ic_amenity_cinema,
            "theater" to R.drawable.ic_amenity_theater,
            "music" to R.drawable.ic_amenity_music,
            "hotel" to R.drawable.ic_amenity_hotel,
            "store" to R.drawable.ic_amenity_store,
            "administrative" to R.drawable.ic_amenity_administrative,
        )
    }

    interface Callback {
        fun onActionClick(action: Action)
        fun onPlaceClick(place: Place)
    }

    init {
        // Ids come from placeResultId via getItemId.
        setHasStableIds(true)

        layoutInflater = LayoutInflater.from(context)
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // For example, a memoryClass of 256 gives 1024 * 1024 * 256 / 16 = 16,777,216 allowed
        // entries.
        val cacheSize = 1024 * 1024 * manager.memoryClass / 16
        routesCache = LruCache(cacheSize)
    }

    val isEmpty
        get() = itemCount == 0

    override fun getItemCount(): Int {
        return objects.size
    }

    override fun getItemId(position: Int): Long {
        // An out-of-range position reports id 0 instead of throwing.
        return objects.getOrNull(position)?.placeResultId ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is Action, 2 is the footer, and 0 is any other item; isPlace and
        // onCreateViewHolder depend on these same numbers.
        return when (objects.getOrNull(position)) {
            is Action -> 1
            is FooterResultItem -> 2
            else -> 0
        }
    }

    fun isPlace(position: Int): Boolean {
        return getItemViewType(position) == 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> newActionViewHolder(parent)
            2 -> newFooterViewHolder(parent)
            else -> newViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer has static content, so it binds nothing; any other holder class throws.
        when (holder) {
            is PlaceViewHolder -> bindPlace(holder, position)
            is FooterViewHolder -> {}
            is ActionViewHolder -> bindAction(holder, position)
            else -> error("Holder not supported")
        }
    }

    private fun bindAction(holder: ActionViewHolder, position: Int) {
        val action = objects[position] as Action
        val textView = holder.itemView as TextView
        textView.setText(action.title)
    }

    private fun bindPlace(holder: PlaceViewHolder, position: Int) {
        // A recycled holder may still be loading routes for its previous place, so that load is
        // cancelled before rebinding.
        holder.job?.cancel()

        val place = objects[position] as Place
        val iconRes = when (place.type) {
            Place.Type.CURRENT_LOCATION -> R.drawable.ic_place_current_location
            Place.Type.ADDRESS -> imageMap[place.amenity] ?: R.drawable.ic_item_place
            Place.Type.FAVORITE -> R.drawable.ic_item_place_favorite
            Place.Type.HISTORY -> R.drawable.ic_place_history
            Place.Type.STOP -> R.drawable.ic_item_bus
            Place.Type.BIKE -> R.drawable.ic_item_bike
            Place.Type.PARK -> R.drawable.ic_item_park
            Place.Type.EVENT -> R.drawable.ic_item_event
        }

        holder.itemTitle.text = place.name
        // Stops show a route grid in place of the address line; every other type shows the
        // address.
        if (place.type == Place.Type.STOP) {
            bindRoutes(place, holder)
        } else {
            bindVicinity(place, holder)
        }
        holder.itemIcon.setImageResource(iconRes)
        // Set after binding; the asynchronous route callbacks compare against this value to detect
        // that the row has moved on.
        holder.place = place
    }

    private fun bindVicinity(place: Place, holder: PlaceViewHolder) {
        holder.itemRoutes.visibility = View.GONE

        val vicinity = place.address
        // The address is hidden when it is blank or would only repeat the title.
        if (!vicinity.isNullOrBlank() && vicinity != place.name) {
            holder.itemDescription.text = vicinity
            holder.itemDescription.visibility = View.VISIBLE
        } else {
            holder.itemDescription.text = null
            holder.itemDescription.visibility = View.GONE
        }
    }

    private fun bindRoutes(place: Place, holder: PlaceViewHolder) {
        val placeId = place.id
        holder.itemDescription.visibility = View.GONE
        holder.itemRoutes.visibility = View.VISIBLE

        // This local shadows the cache field; a hit binds synchronously with no job started.
        val routesCache = routesCache[placeId]
        if (routesCache != null) {
            bindRoutes(routesCache, holder)
        } else {
            // Clears routes left from the holder's earlier binding while the load runs.
            holder.itemRoutes.setRoutes(null)

            holder.job = lifecycleOwner.execute(
                {
                    // Keep one route per decoration, or per id when undecorated
                    val ids = HashSet<Any>()
                    // The HashSet add returns false for a key already seen, so filter keeps only
                    // the first route per key. For example, decorations 5, 5 and 0 (with id 9)
                    // keep the first 5 and the route with id 9.
                    val routes = routesDatabaseGateway.getRoutesByEquipment(placeId)
                    routes.filter { route ->
                        ids.add(route.decoration.takeIf { it != 0 } ?: route.id)
                    }
                },
                { routes ->
                    this@PlaceAdapter.routesCache.put(placeId, routes)
                    // The result is cached even if the row was rebound meanwhile, but it is only
                    // drawn when the holder still shows this place.
                    if (place == holder.place) {
                        bindRoutes(routes, holder)
                    }
                },
                {
                    // In the third lambda the row hides both routes and description, leaving only
                    // title and icon.
                    if (place == holder.place) {
                        holder.itemDescription.visibility = View.GONE
                        holder.itemRoutes.visibility = View.GONE
                    }
                }
            )
        }
    }

    private fun bindRoutes(routes: List<Route>, holder: PlaceViewHolder) {
        // An empty list shows a message built from the string for today, lowercased in the default
        // locale, in place of the grid.
        if (routes.isEmpty()) {
            holder.itemRoutes.visibility = View.GONE
            holder.itemRoutes.setRoutes(null)

            val today = context.getString(R.string.ui_datetime_today).lowercase(Locale.getDefault())
            val message = context.getString(R.string.ui_stop_empty, today)
            holder.itemDescription.text = message
            holder.itemDescription.visibility = View.VISIBLE
        } else {
            holder.itemRoutes.visibility = View.VISIBLE
            holder.itemRoutes.setRoutes(routes)

            holder.itemDescription.visibility = View.GONE
        }
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches item views itself.
     */
    private fun newViewHolder(group: ViewGroup): PlaceViewHolder {
        return PlaceViewHolder(
            layoutInflater.inflate(R.layout.list_item_place, group, false),
            this
        )
    }

    private fun newActionViewHolder(group: ViewGroup): ActionViewHolder {
        return ActionViewHolder(
            layoutInflater.inflate(R.layout.list_action_text, group, false),
            this
        )
    }

    private fun newFooterViewHolder(group: ViewGroup): FooterViewHolder {
        return FooterViewHolder(
            layoutInflater.inflate(R.layout.list_footer_powered_by_osm, group, false)
        )
    }

    /**
     * Emptying all three lists and rebuilding lets the diff dispatch removals for every old row.
     */
    fun clear() {
        objects.clear()
        equipments.clear()
        places.clear()

        build()
    }

    /**
     * The new items only appear once build() has run, which this method does itself.
     */
    fun setEquipments(equipments: Collection<Place>) {
        this.equipments.clear()
        this.equipments.addAll(equipments)

        build()
    }

    fun setPlaces(places: Collection<Place>) {
        this.places.clear()
        this.places.addAll(places)

        build()
    }

    /**
     * Order is fixed: equipments, then places, then the footer. A copy of objects is taken before
     * clearing so the diff can compare old and new rows.
     */
    fun build() {
        val oldEquipments = objects.toMutableList()
        objects.clear()
        addAll(equipments)
        addAll(places)
        if (places.isNotEmpty()) {
            add(FooterResultItem)
        }

        // Rows match by placeResultId and count as unchanged when equal.
        val diffCallback = DiffUtilCallback(oldEquipments, objects)
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this)
        notifyDataSetChanged()
    }

    /**
     * Goes through add so each item gets the address merge check.
     */
    fun addAll(places: Collection<PlaceResultItem>) {
        for (place in places) add(place)
    }

    fun add(place: PlaceResultItem) {
        // Only an ADDRESS Place that equals an item already listed is merged; any other duplicate
        // is appended again.
        if (objects.contains(place) && place is Place && place.type == Place.Type.ADDRESS) {
            // Try to merge address results with places already present
            val index = objects.indexOf(place)
            val item = objects[index] as Place
            // A merged address never adds a row: it replaces the existing item at the same index
            // when that item has no type, and is otherwise dropped.
            if (item.type == null && place.type != null) {
                objects.removeAt(index)
                objects.add(index, place)
            }
        } else {
            objects.add(place)
        }
    }

    /**
     * Reads its Action from the adapter at click time, so the click follows the row's current
     * position.
     */
    class ActionViewHolder(
        itemView: View,
        private val adapter: PlaceAdapter,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        override fun onClick(view: View) {
            val position = absoluteAdapterPosition
            // NO_POSITION means the holder is no longer bound to a row, and indexing objects with
            // it would fail.
            if (position == RecyclerView.NO_POSITION) return
            val action = adapter.objects[position] as Action
            adapter.callback.onActionClick(action)
        }

        init {
            itemView.setOnClickListener(this)
        }

    }

    /**
     * Holds the views of a place row together with the state that the route loading in bindRoutes
     * needs.
     */
    class PlaceViewHolder(
        itemView: View,
        private val adapter: PlaceAdapter,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var itemTitle: TextView = itemView.findViewById(R.id.itemTitle)
        var itemDescription: TextView = itemView.findViewById(R.id.itemDescription)
        var itemIcon: ImageView = itemView.findViewById(R.id.itemIcon)
        var itemRoutes: GridRoutesView = itemView.findViewById(R.id.itemRoutes)

        /**
         * place is the item last bound, and job is the pending route load that the next bind
         * cancels.
         */
        var place: Place? = null
        var job: Job? = null

        override fun onClick(view: View) {
            val position = absoluteAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            // The place is looked up by position, not taken from the place field, so it matches
            // the adapter's current list.
            val place = adapter.objects[position] as Place
            adapter.callback.onPlaceClick(place)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    /**
     * Needs no fields, since the footer layout is never bound.
     */
    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    object FooterResultItem: PlaceResultItem {
        /**
         * A fixed id lets the diff and the stable ids treat the footer as the same row across
         * builds.
         */
        override val placeResultId: Long = Long.MAX_VALUE
    }

    /**
     * Compares the snapshot taken in build() with the rebuilt list.
     */
    class DiffUtilCallback(
        private val oldItems: List<PlaceResultItem>,
        private val newItems: List<PlaceResultItem>
    ): DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Identity is decided by placeResultId alone, so an item whose id is unchanged is
            // updated in place, not moved.
            return oldItems[oldItemPosition].placeResultId == newItems[newItemPosition].placeResultId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Equality of the items themselves decides whether a matched row is rebound.
            return oldItems[oldItemPosition] == newItems[newItemPosition]
        }
    }

}
