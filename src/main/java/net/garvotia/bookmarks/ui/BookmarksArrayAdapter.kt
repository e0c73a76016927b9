/*
 * Supplies a sticky-header list whose rows are stop bookmarks or equipment. Per-row binding and
 * header lookup go to a helper picked by the item's runtime class. The setters pass schedules,
 * realtime data, bikes, parks, disturbed routes and loading state to those helpers, and most of
 * them call notifyDataSetChanged so that visible rows rebind. Group labels live in a sparse array
 * keyed by group id. All rows share one layout, with a ViewHolder kept in the view's tag.
 */
package net.garvotia.bookmarks.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.collection.LongSparseArray
import net.garvotia.R
import net.garvotia.bikes.data.model.Bike
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.parks.data.model.Park
import net.garvotia.routes.ui.RouteView
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.schedules.ui.ScheduleView
import net.garvotia.settings.data.model.Group
import net.garvotia.stops.data.model.Stop
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

class BookmarksArrayAdapter<T : Bookmarkable>(context: Context, objects: List<T>) :
    ArrayAdapter<T>(context, 0, objects), StickyListHeadersAdapter {

    /**
     * The contract each per-type helper implements: fill the shared holder for one item and return
     * the group id that serves as that item's header id.
     */
    interface BookmarkableAdapter<E> {
        fun bindView(context: Context, holder: ViewHolder, item: E)
        fun getGroupId(item: E): Long
    }

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Read only when a new row is inflated, to decide whether itemTime starts hidden.
     */
    private var hideDetails = false

    private val stopAdapter = StopBookmarkableAdapter(context)
    private val equipmentBookmarkableAdapter = EquipmentBookmarkableAdapter()

    /**
     * Lookups use the item's exact runtime class, so an item is handled only when its class is
     * exactly one of these keys.
     */
    private val adapters = mapOf<Class<*>, BookmarkableAdapter<*>>(
        StopBookmark::class.java to stopAdapter,
        Equipment::class.java to equipmentBookmarkableAdapter
    )

    /**
     * Values must stay in the range 0 until getViewTypeCount(), which ListView requires for view
     * recycling.
     */
    private val viewTypes = mapOf<Class<*>, Int>(
        StopBookmark::class.java to 0,
        Equipment::class.java to 1
    )

    // Key -1 holds the label for bookmarks that belong to no group.
    private val groupNames = LongSparseArray<String>().apply {
        append(-1L, context.getString(R.string.ui_groups_without_group))
    }

    class ViewHolder {
        lateinit var itemTitle: TextView
        lateinit var itemDescription: TextView
        lateinit var itemRoute: RouteView
        lateinit var itemTime: ScheduleView
        lateinit var itemTime2: ScheduleView
        lateinit var progressView: View
    }

    /**
     * Must equal the number of distinct values in viewTypes.
     */
    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int): Int {
        val bookmarkable = getItem(position)!!
        // The !! throws if the item's class has no entry in viewTypes.
        return viewTypes[bookmarkable::class.java]!!
    }

    /**
     * Only forwards the flag. It does not call notifyDataSetChanged, so rows already bound keep
     * their look until something else rebinds them.
     */
    fun setHideDetails(hide: Boolean) {
        stopAdapter.setHideDetails(hide)
        equipmentBookmarkableAdapter.setHideDetails(hide)
    }

    fun setSchedules(schedules: List<Schedule>) {
        stopAdapter.setSchedules(schedules)
        notifyDataSetChanged()
    }

    fun setRealtimeSchedules(schedules: List<Schedule>?) {
        stopAdapter.setRealtimeSchedules(schedules)
        notifyDataSetChanged()
    }

    fun setBikes(bikes: List<Bike>) {
        equipmentBookmarkableAdapter.setBikes(bikes)
        notifyDataSetChanged()
    }

    fun setParks(parks: List<Park>) {
        equipmentBookmarkableAdapter.setParks(parks)
        notifyDataSetChanged()
    }

    @Suppress("UNCHECKED_CAST")
    val schedules: ArrayMap<String, List<Schedule>> get() = stopAdapter.schedules as ArrayMap<String, List<Schedule>>

    fun findSchedule(item: Stop): List<Schedule>? = stopAdapter.findSchedule(item)

    /**
     * Rebuilt on every access from the items in adapter order, keeping only StopBookmark entries.
     * For example, [stop A, equipment, stop B] gives [A, B].
     */
    val stopsBookmarks get() = buildList<StopBookmark> {
        for (i in 0 until count) {
            (getItem(i) as? StopBookmark)?.let {
                add(it)
            }
        }
    }

    /**
     * The map is cleared and key -1 is re-added first so the no-group label survives. This method
     * does not notify, so headers update on the next rebind.
     */
    fun setGroups(groups: List<Group>) {
        groupNames.clear()
        groupNames.append(-1L, context.getString(R.string.ui_groups_without_group))
        groups.forEach {
            groupNames.append(it.id, it.name)
        }
    }

    fun setStopIdLoading(id: Long) {
        stopAdapter.setStopIdLoading(id)
    }

    fun markLoadingError(id: Long) {
        stopAdapter.markLoadingError(id)
    }

    fun removeLoadingError(id: Long) {
        stopAdapter.removeLoadingError(id)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var newView = convertView

        if (newView == null) {
            newView = newView(parent)
        }

        val bookmarkable = getItem(position)!!
        // Recycled views always come from newView, which stores the holder in the tag.
        val holder = newView!!.tag as ViewHolder

        // An unchecked cast. The helper is chosen by the runtime class and then bound with the
        // same item.
        val adapter = adapters[bookmarkable::class.java] as BookmarkableAdapter<T>
        adapter.bindView(context, holder, bookmarkable)

        return newView
    }

    fun newView(parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.list_item_bookmark, parent, false)

        val holder = ViewHolder()
        holder.itemRoute = view.findViewById(R.id.itemRoute)!!
        holder.itemTitle = view.findViewById(R.id.itemTitle)!!
        holder.itemDescription = view.findViewById(R.id.itemDescription)!!
        holder.itemTime = view.findViewById(R.id.itemTime)!!
        holder.itemTime2 = view.findViewById(R.id.itemTime2)!!
        holder.progressView = view.findViewById(android.R.id.progress)!!
        holder.itemTime.visibility = if (hideDetails) View.GONE else View.VISIBLE
        view.tag = holder
        return view
    }

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Headers are only shown when at least one user group exists.
        if (groupNames.size() <= 1) {
            // Returns an empty view so that no visible header is drawn.
            return View(parent.context)
        }

        val groupId = getHeaderId(position)
        // The result is null when the id has no entry. For example, after setGroups([(5, "Work")])
        // the size is 2, and an item in group 5 gets the header "Work".
        val name = groupNames[groupId]

        val view = if (convertView is TextView) {
            convertView
        } else {
            // A new header view is inflated only when the recycled view is not a TextView, because
            // the cast below needs one.
            layoutInflater.inflate(R.layout.list_item_header, parent, false)
        }

        return (view as TextView).apply {
            text = name
            visibility = View.VISIBLE
        }
    }

    override fun getHeaderId(position: Int): Long {
        if (groupNames.size() <= 1) {
            // Every item gets the same id, so the whole list forms a single section.
            return -1L
        }

        val bookmarkable = getItem(position)!!
        val adapter = adapters[bookmarkable::class.java] as BookmarkableAdapter<T>
        return adapter.getGroupId(bookmarkable)
    }

    /**
     * Forwards the codes to the stop helper and then rebinds the rows so they can show the change.
     */
    fun setDisturbedRouteCodes(result: List<String>) {
        stopAdapter.setDisturbedRouteCodes(result)
        notifyDataSetChanged()
    }
}
