/*
 * Shows parking sites as map markers, switching each one between a compact icon and a larger named
 * marker according to the map zoom and whether it is selected. Park data given to setParks is kept
 * by id; an equipment without a stored park still gets a marker from a placeholder made from the
 * equipment. For each item, the AddParks task decides whether its marker must be replaced, builds
 * the options and updates the detail flag; its foreground step removes the old marker, adds the
 * new one, registers it and fades it in. The remaining hooks supply id and coordinates to
 * MapWrapper.
 */
package net.garvotia.map.wrapper;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Park;
import net.garvotia.map.builder.MarkerBuilder;
import net.garvotia.map.builder.ParkMarkerBuilder;
import net.garvotia.task.AddMarker;
import net.garvotia.task.AddMarkerResult;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.MapUtils;

public class ParksMapWrapper extends MapWrapper<Equipment> {

	private static final String TAG = LogUtil.makeLogTag(ParksMapWrapper.class);

	/**
	 * Park data keyed by equipment id; refilled by setParks.
	 */
	private final LongSparseArray<Park> mParks;

	private final ParkMarkerBuilder mParkMarkerBuilder;

	public ParksMapWrapper(final Context context, final GoogleMap map) {
		super(map);
		mParks = new LongSparseArray<Park>();
		mParkMarkerBuilder = new ParkMarkerBuilder(context);
	}

	@Override
	protected AddMarker<Equipment> createAddMakerTask(final GoogleMap map, final List<Equipment> itemList) {
		return new AddParks(map, itemList);
	}

	private class AddParks extends AddMarker<Equipment> {

		/**
		 * Taken from getZoom in onPreExecute and used for every item the run checks.
		 */
		private float mMapZoom;

		public AddParks(final GoogleMap map, final Iterable<Equipment> itemList) {
			super(map, itemList);
		}

		@Override
		protected void onPreExecute() {
			mMapZoom = getZoom();
		}

		@Override
		protected AddMarkerResult<Equipment> doInBackground(final Equipment item) {
			AddMarkerResult<Equipment> result = null;
			// Parks turn detailed from zoom 16.3 upward; 16.2 keeps the compact icon, 16.3
			// switches to the named marker.
			final boolean detailledZoom = mMapZoom >= 16.3f;

			final boolean detailled = isDetailed(item.getId());
			final boolean selected = isSelected(item.getId());

			// The marker is rebuilt only when the item has no marker, an unselected item's form no
			// longer matches the zoom, or a selected item is still compact. A selected compact
			// item at zoom 14 gives selected=true and detailled=false, so it is rebuilt detailed;
			// when nothing matches, null is returned.
			if (!contains(item)
					|| (!selected && detailled != detailledZoom)
					|| (selected && !detailled)) {

				result = new AddMarkerResult<Equipment>();
				result.item = item;

				// Selection forces the detailed form at any zoom; the flag is set here, ahead of
				// the marker being placed on the map.
				if (!selected && !detailledZoom) {
					result.markerOptions = getMarker(item);
					setDetailed(item.getId(), false);
				} else {
					result.markerOptions = getDetailedMarker(item);
					setDetailed(item.getId(), true);
				}
			}

			return result;
		}

		@Override
		protected void doInForeground(final AddMarkerResult<Equipment> result) {
			if (result != null) {
				// Removing first keeps only one marker per id; with no existing marker this does
				// nothing.
				removeMarker(result.item);

				final Marker marker = addMarker(result.markerOptions);
				registerMarker(marker, result.item);

				// Every marker this task places is passed to fadeInMarker.
				MapUtils.fadeInMarker(marker);
			}
		}
	}

	/**
	 * Swaps in a complete new park set; markers already shown keep the icons they were built with.
	 */
	public void setParks(final List<Park> parks) {
		mParks.clear();
		for (final Park park : parks) {
			mParks.put(park.getId(), park);
		}
	}

	@Override
	public float getItemZoom(final Equipment item) {
		// Zero for every park; the detail switch in this class depends only on the 16.3 threshold
		// in AddParks.
		return 0;
	}

	@Override
	public MarkerOptions getMarker(final Equipment item) {
		// The placeholder argument is built on every call, even when a stored park exists; the
		// current equipment is then attached to whichever park is used, modifying the stored one
		// in place.
		final Park park = mParks.get(item.getId(), Park.createInvalidWithEquipment(item));
		park.setEquipment(item);

		final MarkerBuilder.MarkerResult markerImg = mParkMarkerBuilder.createDefaultMarker(park, null);

		final MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
		markerOptions.icon(markerImg.getBitmapDescriptor());
		// The compact icon is centred on the park's position.
		markerOptions.anchor(0.5f, 0.5f);

		return markerOptions;
	}

	@Override
	public MarkerOptions getDetailedMarker(final Equipment item) {
		// Same lookup as getMarker, so a park missing from mParks still gets a named marker from
		// the placeholder.
		final Park park = mParks.get(item.getId(), Park.createInvalidWithEquipment(item));
		park.setEquipment(item);

		final MarkerOptions markerOptions = new MarkerOptions();
		final MarkerBuilder.MarkerResult markerImg = mParkMarkerBuilder.createMarker(item.getName(), park, null);

		markerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
		markerOptions.icon(markerImg.getBitmapDescriptor());
		// Anchor comes from the builder's result, unlike the fixed centre of the compact marker.
		markerOptions.anchor(markerImg.getAlignmentX(), markerImg.getAlignmentY());

		return markerOptions;
	}

	@Override
	protected long getId(final Equipment item) {
		return item.getId();
	}

	@Override
	protected double getLatitude(final Equipment item) {
		return item.getLatitude();
	}

	@Override
	protected double getLongitude(final Equipment item) {
		return item.getLongitude();
	}

	@Override
	public BitmapDescriptor getMarkerIcon(Equipment item) {
		// Parks have no standalone icon; callers receive null.
		return null;
	}
}
