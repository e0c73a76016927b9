/*
 * Keeps a GoogleMap in step with a list of items of type T by holding the items and linking each
 * one to the marker, circle and traffic marker drawn for it. Subclasses say how an item becomes
 * marker or circle options, where it lies, and what its id is. The item id keys the sparse arrays,
 * while the Marker id string keys the maps that lead back to items. Adding or removing items stops
 * any running AddMarkerTask and starts a new one on a copy of the list. Selecting an item swaps
 * its plain marker for a detailed one plus an optional circle and flags its id as detailed;
 * unselecting swaps them back.
 */
package net.garvotia.home.ui.map.wrapper

import androidx.collection.LongSparseArray
import androidx.collection.valueIterator
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import net.garvotia.core.domain.MapUtils
import net.garvotia.home.domain.task.AddMarkerTask

/**
 * Wrapper for the [GoogleMap].
 */
abstract class MapWrapper<T>(val map: GoogleMap) {

    /**
     * Items in insertion order; items and getItem read this list, and refreshMarkers hands a copy
     * of it to each new task.
     */
    private val mInfoItems = mutableListOf<T>()
    /**
     * Maps a traffic Marker id string to its item, the reverse of mTrafficsMarkers.
     */
    private val mTrafficsItemMarkers = HashMap<String, T>()
    private val mTrafficsMarkers = LongSparseArray<Marker>()
    private val mCircles = LongSparseArray<Circle>()
    /**
     * Item id to marker, paired with mMarkersItem below (marker id to item); registerMarker fills
     * both, and unregisterMarker and removeItems clear both.
     */
    private val mItemMarkers = LongSparseArray<Marker>()
    private val mMarkersItem = HashMap<String, T>()
    /**
     * Ids of items currently showing their detailed marker; it is the only collection read and
     * written under a lock here.
     */
    private val mDetailledItems = HashSet<Long>()
    private var mInfoItemMarker: Marker? = null
    private var mSelectedItem: T? = null
    private var mAddMarkerTask: AddMarkerTask<T>? = null
    /**
     * A null region means no bounds are known yet, and isInVisibleRegion then treats every item as
     * visible.
     */
    @Volatile
    private var visibleRegion: LatLngBounds? = null

    /**
     * Starts from the camera zoom at construction; after that only setMapZoom changes it.
     */
    @Volatile
    private var zoom = map.cameraPosition.zoom

    val items: List<T>
        get() = mInfoItems

    /**
     * Scans the values of mMarkersItem, so an item that is listed but has no registered marker yet
     * gives false.
     */
    operator fun contains(item: T): Boolean {
        return mMarkersItem.containsValue(item)
    }

    /**
     * Check if the item is in the current visible region.
     *
     * @param item the item to check.
     * @return true if the item is in the region, false otherwise.
     */
    fun isInVisibleRegion(item: T): Boolean {
        val region = visibleRegion
        return null == region || contains(region, getLatitude(item), getLongitude(item))
    }

    /**
     * Both edges of the bounds count as inside.
     */
    fun contains(visibleRegion: LatLngBounds, latitude: Double, longitude: Double): Boolean {
        return containsLatitude(visibleRegion, latitude) && containsLongitude(visibleRegion, longitude)
    }

    /**
     * Check if the latitude is in this range.
     *
     * @param latitude the latitude to check.
     * @return { @code true} if latitude is in range.
     */
    private fun containsLatitude(bounds: LatLngBounds, latitude: Double): Boolean {
        return bounds.southwest.latitude <= latitude && latitude <= bounds.northeast.latitude
    }

    /**
     * Check if the longitude is in this range.
     *
     * @param longitude the longitude to check.
     * @return { @code true} if longitude is in range.
     */
    private fun containsLongitude(bounds: LatLngBounds, longitude: Double): Boolean {
        val minLong = bounds.southwest.longitude
        val maxLong = bounds.northeast.longitude
        // Example: southwest 170 and northeast -170 span the 180 degree line, so 175 passes the
        // first test, -175 the second, and 0 fails both.
        return if (minLong <= maxLong)
            minLong <= longitude && longitude <= maxLong
        else
        // The range includes the 180 degree line
            minLong <= longitude || longitude <= maxLong
    }

    abstract fun getDetailedMarker(item: T): MarkerOptions
    abstract fun getMarker(item: T): MarkerOptions
    abstract fun getMarkerIcon(item: T): BitmapDescriptor?
    protected abstract fun getLongitude(item: T): Double
    protected abstract fun getLatitude(item: T): Double
    open fun getCircle(item: T) : CircleOptions? = null
    open fun getTraffic(item: T) : MarkerOptions? = null
    abstract fun getId(item: T) : Long
    protected abstract fun createAddMakerTask(map: GoogleMap, items: List<T>, shouldAnimateInsertion: Boolean = false): AddMarkerTask<T>
    abstract fun getItemZoom(item: T): Float

    fun isDetailed(itemId: Long): Boolean {
        synchronized(mDetailledItems) {
            return mDetailledItems.contains(itemId)
        }
    }

    /**
     * Goes from the marker id to the item, then checks that item's id; a null or unregistered
     * marker gives false.
     */
    fun isDetailed(marker: Marker?): Boolean {
        val item = marker
                ?.let { mMarkersItem[it.id] }
                ?: return false
        return getId(item).let {
            synchronized(mDetailledItems) {
                return@isDetailed mDetailledItems.contains(it)
            }
        }
    }

    /**
     * Compares ids, not item equality, so another instance with the same id also counts as
     * selected.
     */
    fun isSelected(itemId: Long): Boolean {
        return mSelectedItem?.let { getId(it) == itemId}  ?: false
    }

    fun setDetailed(itemId: Long, isDetailled: Boolean) {
        synchronized(mDetailledItems) {
            if (isDetailled) {
                mDetailledItems.add(itemId)
            } else {
                mDetailledItems.remove(itemId)
            }
        }
    }

    /**
     * Both directions are filled so the traffic marker can be found from its item id or from its
     * own id.
     */
    fun registerTraffic(marker: Marker, item: T) {
        mTrafficsMarkers.put(getId(item), marker)
        mTrafficsItemMarkers[marker.id] = item
    }

    /**
     * Only the bookkeeping is dropped here; callers remove the marker from the map themselves, and
     * indexOfValue is a linear search.
     */
    fun unregisterTraffic(marker: Marker) {
        mTrafficsItemMarkers.remove(marker.id)
        val index = mTrafficsMarkers.indexOfValue(marker)
        if (mTrafficsMarkers.indexOfValue(marker) != -1) {
            mTrafficsMarkers.removeAt(index)
        }
    }

    /**
     * put replaces any circle already stored under the same item id.
     */
    fun registerCircle(circle: Circle, item: T) {
        mCircles.put(getId(item), circle)
    }

    private fun unregisterCircle(circle: Circle) {
        val index = mCircles.indexOfValue(circle)
        if (mCircles.indexOfValue(circle) != -1) {
            mCircles.removeAt(index)
        }
    }

    fun registerMarker(marker: Marker, item: T) {
        mMarkersItem[marker.id] = item
        mItemMarkers.put(getId(item), marker)
    }

    private fun unregisterMarker(marker: Marker) {
        mMarkersItem.remove(marker.id)
        val index = mItemMarkers.indexOfValue(marker)
        if (mItemMarkers.indexOfValue(marker) != -1) {
            mItemMarkers.removeAt(index)
        }
    }

    /**
     * Items already in the list by equality are skipped, and the markers are rebuilt even when
     * nothing new was added.
     */
    fun addItems(items: List<T>) {
        items.forEach { item ->
            if (mInfoItems.contains(item).not()) {
                mInfoItems.add(item)
            }
        }
        refreshMarkers()
    }

    /**
     * Remove the specified items.
     */
    fun removeItems(items: List<T>) {
        mInfoItems.removeAll(items)
        items.forEach { item ->
            val itemId = getId(item)
            val markerToRemove = mItemMarkers[itemId]
            if (markerToRemove != null) {
                mMarkersItem.remove(markerToRemove.id)
                mItemMarkers.remove(itemId)
                // The marker is unregistered at once but leaves the map only when the fade ends,
                // so getItemByMarker already returns null during the fade.
                MapUtils.fadeMarker(markerToRemove, 1f, 0f) {
                    markerToRemove.remove()
                    return@fadeMarker
                }
            }
            val circle = mCircles[itemId]
            if (circle != null) {
                mCircles.remove(itemId)
                circle.remove()
            }
            val trafficMarker = mTrafficsMarkers[itemId]
            if (trafficMarker != null) {
                trafficMarker.remove()
                unregisterTraffic(trafficMarker)
            }
        }
        refreshMarkers()
    }

    fun getItem(position: Int): T {
        return mInfoItems[position]
    }

    /**
     * The earlier task is stopped before its replacement starts; the new task gets a copy so later
     * addItems or removeItems calls do not change the list it walks.
     */
    fun refreshMarkers(shouldAnimateInsertion: Boolean = false) {
        mAddMarkerTask?.stop()

        val addMarkerTask = createAddMakerTask(map, ArrayList(mInfoItems), shouldAnimateInsertion)
        addMarkerTask.start()
        mAddMarkerTask = addMarkerTask
    }

    fun getItemByMarker(marker: Marker): T? {
        return mMarkersItem[marker.id]
    }

    fun getTrafficItemByMarker(marker: Marker): T? {
        for (i in 0 until mTrafficsMarkers.size()) {
            val key = mTrafficsMarkers.keyAt(i)
            val item = mTrafficsMarkers.valueAt(i)
        }
        // The lookup uses only the marker id.
        return mTrafficsItemMarkers[marker.id]
    }

    /**
     * The previous selection is restored first, so at most one item is detailed through this path.
     */
    fun select(item: T) {
        unselect()

        mSelectedItem = item

        val detailledMarkerOptions = getDetailedMarker(item)
        // The detailed marker is added before the plain one is removed; the !! throws if addMarker
        // returns null.
        val detailledMarker = map.addMarker(detailledMarkerOptions)!!

        // removeMarker also takes away the item's traffic marker.
        removeMarker(item)
        registerMarker(detailledMarker, item)

        val circleOption = getCircle(item)
        if (circleOption != null) {
            val circle = map.addCircle(circleOption)
            // The old circle, if any, is removed only after the new one is on the map.
            removeCircle(item)
            registerCircle(circle, item)
        }

        setDetailed(getId(item), true)
    }

    open fun unselect() {
        unselect(mSelectedItem)
        mSelectedItem = null
        removeInfoItemMarker()
    }

    private fun removeInfoItemMarker() {
        if (mInfoItemMarker == null) {
            return
        }
        mInfoItemMarker!!.remove()
        mInfoItemMarker = null
    }

    /**
     * Puts back the plain marker and drops the circle, undoing what select did for this item.
     */
    private fun unselect(item: T?) {
        if (item == null) {
            return
        }
        val markerOptions = getMarker(item)
        val defaultMarker = map.addMarker(markerOptions)!!
        removeMarker(item)
        removeCircle(item)
        registerMarker(defaultMarker, item)
        setDetailed(getId(item), false)
    }

    open fun removeMarkers() {
        mAddMarkerTask?.stop()

        // Markers fade out before leaving the map, while all the collections below are cleared
        // straight away.
        mItemMarkers.valueIterator().forEach { marker ->
            MapUtils.fadeMarker(marker, 1f, 0f) {
                marker.remove()
            }
        }
        for (i in 0 until mCircles.size()) {
            mCircles.valueAt(i).remove()
        }
        for (i in 0 until mTrafficsMarkers.size()) {
            mTrafficsMarkers.valueAt(i).remove()
        }
        mTrafficsMarkers.clear()
        mCircles.clear()
        mMarkersItem.clear()
        mItemMarkers.clear()
        mInfoItems.clear()
        mSelectedItem = null
        removeInfoItemMarker()
    }

    /**
     * Unlike removeItems, the marker is removed at once with no fade.
     */
    fun removeMarker(item: T) {
        val itemId = getId(item)
        val markerToRemove = mItemMarkers[itemId]
        if (markerToRemove != null) {
            markerToRemove.remove()
            unregisterMarker(markerToRemove)
        }
        val trafficMarker = mTrafficsMarkers[itemId]
        if (trafficMarker != null) {
            trafficMarker.remove()
            unregisterTraffic(trafficMarker)
        }
    }

    fun removeCircle(item: T) {
        val itemId = getId(item)
        val circle = mCircles[itemId]
        if (circle != null) {
            circle.remove()
            unregisterCircle(circle)
        }
    }

    fun getMapZoom(): Float {
        return zoom
    }

    open fun setMapZoom(zoom: Float) {
        this.zoom = zoom
    }

    /**
     * Pass null when the bounds are not known, so that every item counts as visible.
     */
    fun setVisibleRegion(visibleRegion: LatLngBounds?) {
        this.visibleRegion = visibleRegion
    }

    companion object
}
