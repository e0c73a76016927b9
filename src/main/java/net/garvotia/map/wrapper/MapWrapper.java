/*
 * Generic base that tracks the markers and circles a map shows for items of type T. Subclasses
 * supply each item's id, coordinates, marker options and the task that places markers; this class
 * keeps lookups from marker to item, from id to marker and circle, the set of ids shown in
 * detailed form, the selected item and the item list. addItems and refreshMarkers start a new
 * placement task after stopping any earlier one, while select and unselect swap one item's marker
 * between its detailed and plain forms. Zoom and visible region are stored in volatile fields set
 * by callers and read by the tasks.
 */
package net.garvotia.map.wrapper;

import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garvotia.task.AddMarker;
import net.garvotia.utils.LogUtil;

public abstract class MapWrapper<T> {

	private static final String TAG = LogUtil.makeLogTag(MapWrapper.class);

	private final GoogleMap mMap;
	private final LongSparseArray<Circle> mCircleById;
	private final LongSparseArray<Marker> mMarkersById;
	private final Map<Marker, T> mMarkersMap;
	/**
	 * Ids whose current marker is the detailed form; written by the placement tasks and by select
	 * and unselect.
	 */
	private final Set<Long> mDetailledItems;
	private final List<T> mItems;

	private AddMarker<T> mAddMarkerTask;

	/**
	 * Volatile so a value set on one thread is seen by tasks reading on another; starts at the
	 * camera zoom when the wrapper is created.
	 */
	private volatile float mZoom;
	private volatile LatLngBounds mVisibleRegion;

	/**
	 * At most one selected item; select replaces it and unselect clears it.
	 */
	private T mSelectedItem;

	public MapWrapper(final GoogleMap map) {
		mMap = map;
		mCircleById = new LongSparseArray<>();
		mMarkersById = new LongSparseArray<>();
		// Synchronized because marker tasks read both off the main thread while it changes them.
		mMarkersMap = Collections.synchronizedMap(new HashMap<>());
		mDetailledItems = Collections.synchronizedSet(new HashSet<>());
		mItems = new ArrayList<>();
		mZoom = mMap.getCameraPosition().zoom;
	}

	public GoogleMap getMap() {
		return mMap;
	}

	public boolean contains(final T item) {
		// Looks for the item among all registered markers' items, using equals, so the cost grows
		// with the number of markers.
		return mMarkersMap.containsValue(item);
	}

	public boolean isInVisibleRegion(final T item) {
		// Until a region is set, every item counts as visible.
		if (mVisibleRegion == null) {
			return true;
		}

		return contains(mVisibleRegion, getLatitude(item), getLongitude(item));
	}

	public boolean contains(final LatLngBounds bounds, final double latitude, final double longitude) {
		return containsLatitude(bounds, latitude) && containsLongitude(bounds, longitude);
	}

	private boolean containsLatitude(final LatLngBounds bounds, final double latitude) {
		// Both latitude edges are inclusive.
		return bounds.southwest.latitude <= latitude && latitude <= bounds.northeast.latitude;
	}

	private boolean containsLongitude(final LatLngBounds bounds, final double longitude) {
		final double westLng = bounds.southwest.longitude;
		final double eastLng = bounds.northeast.longitude;
		// If the west edge is greater than the east edge, the bounds cross the 180° meridian and a
		// point is inside when it lies east of the west edge or west of the east edge. With west
		// 170 and east -170, longitudes 175 and -175 are inside and 0 is not.
		if (westLng <= eastLng) {
			return bounds.southwest.longitude <= longitude && longitude <= bounds.northeast.longitude;
		} else {
			return bounds.southwest.longitude <= longitude || longitude <= bounds.northeast.longitude;
		}
	}

	public boolean isDetailed(final long itemId) {
		return mDetailledItems.contains(itemId);
	}

	public boolean isDetailed(final Marker marker) {
		// A marker with no registered item is never detailed.
		final T item = mMarkersMap.get(marker);
		if (item == null) {
			return false;
		}

		final long itemId = getId(item);
		return mDetailledItems.contains(itemId);
	}

	public boolean isSelected(final long itemId) {
		// Selection is compared by id, so a different instance with the same id counts as
		// selected.
		return mSelectedItem != null && getId(mSelectedItem) == itemId;
	}

	public void setDetailed(final long itemId, final boolean detailed) {
		if (detailed) {
			mDetailledItems.add(itemId);
		} else {
			mDetailledItems.remove(itemId);
		}
	}

	public void registerCircle(final Circle circle, final T item) {
		mCircleById.put(getId(item), circle);
	}

	private void unregisterCircle(final Circle circle) {
		// Linear search for the circle's index; -1 means it was never registered.
		final int circleIndex = mCircleById.indexOfValue(circle);
		if (mCircleById.indexOfValue(circle) != -1) {
			mCircleById.removeAt(circleIndex);
		}
	}

	/**
	 * Registering a second marker for an id overwrites the id lookup but leaves the earlier marker
	 * in mMarkersMap, which is why callers remove the old marker first.
	 */
	public void registerMarker(final Marker marker, final T item) {
		mMarkersMap.put(marker, item);
		mMarkersById.put(getId(item), marker);
	}

	private void unregisterMarker(final Marker marker) {
		mMarkersMap.remove(marker);
		final int markerIndex = mMarkersById.indexOfValue(marker);
		if (mMarkersById.indexOfValue(marker) != -1) {
			mMarkersById.removeAt(markerIndex);
		}
	}

	public void addItems(final List<T> itemList) {
		// Items are appended without checking for duplicates; passing the same list twice stores
		// it twice.
		mItems.addAll(itemList);

		List<T> pending = itemList;
		if (mAddMarkerTask != null) {
			mAddMarkerTask.stop();
			pending = mItems;
		}
		// Only the newly added items are processed unless an earlier task was stopped, in which
		// case every known item is processed again.
		mAddMarkerTask = createAddMakerTask(mMap, new ArrayList<>(pending));
		mAddMarkerTask.start();
	}

	public T getItem(final int position) {
		return mItems.get(position);
	}

	public List<T> getItems() {
		return mItems;
	}

	protected void refreshMarkers() {
		if (mAddMarkerTask != null) {
			mAddMarkerTask.stop();
		}
		// Rebuilds from a snapshot of every known item.
		mAddMarkerTask = createAddMakerTask(mMap, new ArrayList<>(mItems));
		mAddMarkerTask.start();
	}

	public T getItemByMarker(final Marker marker) {
		return mMarkersMap.get(marker);
	}

	public void select(final T item) {
		// Any earlier selection gets its plain marker back and loses its circle before the new
		// item's detailed marker replaces its current one.
		unselect();
		mSelectedItem = item;

		final MarkerOptions markerOptions = getDetailedMarker(item);
		final Marker marker = mMap.addMarker(markerOptions);
		removeMarker(item);
		registerMarker(marker, item);

		// getCircle returns null unless overridden, so most items get no circle.
		final CircleOptions circleOptions = getCircle(item);
		if (circleOptions != null) {
			final Circle circle = mMap.addCircle(circleOptions);
			removeCircle(item);
			registerCircle(circle, item);
		}

		setDetailed(getId(item), true);
	}

	public void unselect() {
		unselect(mSelectedItem);
		mSelectedItem = null;
	}

	private void unselect(final T item) {
		if (item == null) {
			return;
		}

		// The plain marker replaces the detailed one, any circle is dropped and the detail flag is
		// cleared.
		final MarkerOptions markerOptions = getMarker(item);
		final Marker marker = mMap.addMarker(markerOptions);
		removeMarker(item);
		removeCircle(item);
		registerMarker(marker, item);
		setDetailed(getId(item), false);
	}

	public void removeMarkers() {
		if (mAddMarkerTask != null) {
			mAddMarkerTask.stop();
		}

		for (final Marker marker : mMarkersMap.keySet()) {
			marker.remove();
		}

		// Besides removing markers and circles from the map, all lookups, detail flags, the
		// selection and the item list are emptied, so a later addItems starts from nothing.
		for (int i = 0; i < mCircleById.size(); i++) {
			final Circle circle = mCircleById.valueAt(i);
			circle.remove();
		}

		mCircleById.clear();
		mMarkersMap.clear();
		mMarkersById.clear();
		mDetailledItems.clear();
		mSelectedItem = null;
		mItems.clear();
	}

	public void removeMarker(final T item) {
		final long itemId = getId(item);
		// An id with no marker is left alone.
		final Marker marker = mMarkersById.get(itemId);
		if (marker != null) {
			marker.remove();
			unregisterMarker(marker);
		}
	}

	public void removeCircle(final T item) {
		final long itemId = getId(item);
		final Circle circle = mCircleById.get(itemId);
		if (circle != null) {
			circle.remove();
			unregisterCircle(circle);
		}
	}

	public void setMapZoom(final float newZoom) {
		mZoom = newZoom;
	}

	public float getMapZoom() {
		return mZoom;
	}

	public void setVisibleRegion(final LatLngBounds visibleRegion) {
		mVisibleRegion = visibleRegion;
	}

	/**
	 * Called by addItems and refreshMarkers with a fresh copy of the items to place.
	 */
	protected abstract AddMarker<T> createAddMakerTask(GoogleMap map, List<T> itemList);

	/**
	 * Zoom threshold for an item; LegMapWrapper's stop listener compares the map zoom against it.
	 */
	public abstract float getItemZoom(T item);

	public abstract MarkerOptions getMarker(T item);

	public CircleOptions getCircle(T item) {
		return null;
	}

	/**
	 * Used for the selected item and by tasks once the zoom calls for detail.
	 */
	public abstract MarkerOptions getDetailedMarker(T item);

	public abstract BitmapDescriptor getMarkerIcon(T item);

	/**
	 * Key for every lookup and flag in this class; two items with the same id share one marker
	 * slot.
	 */
	protected abstract long getId(T item);

	/**
	 * The id under which this wrapper keys its markers, detail flags and selection, for the marker
	 * tasks outside this package.
	 */
	public long getItemId(final T item) {
		return getId(item);
	}

	protected abstract double getLatitude(T item);

	protected abstract double getLongitude(T item);

}
