/*
 * Shows bike-share stations as map markers, switching each one between a compact icon and a larger
 * named marker according to the map zoom and whether it is selected. Bike data passed to
 * setBicloos is stored by id and looked up whenever marker options are built. For each item, the
 * AddBicloos task decides whether its marker must be replaced, builds the new options and updates
 * the detail flag; its foreground step then swaps the old marker for the new one. Id, position and
 * icon hooks feed the shared marker bookkeeping in MapWrapper.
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

import net.garvotia.data.model.Bicloo;
import net.garvotia.data.model.Equipment;
import net.garvotia.map.builder.BiclooMarkerBuilder;
import net.garvotia.map.builder.MarkerBuilder;
import net.garvotia.task.AddMarker;
import net.garvotia.task.AddMarkerResult;
import net.garvotia.utils.MapUtils;

public class BiclooMapWrapper extends MapWrapper<Equipment> {

	/**
	 * Bike data keyed by equipment id, refilled by setBicloos; an id absent here makes get return
	 * null, which is then handed to the marker builder.
	 */
	private final LongSparseArray<Bicloo> mBicloos;
	private final BiclooMarkerBuilder mBiclooMarkerBuilder;

	public BiclooMapWrapper(final Context context, final GoogleMap map) {
		super(map);
		mBicloos = new LongSparseArray<>();
		mBiclooMarkerBuilder = new BiclooMarkerBuilder(context);
	}

	@Override
	protected AddMarker<Equipment> createAddMakerTask(final GoogleMap map, final List<Equipment> itemList) {
		return new AddBicloos(map, itemList);
	}

	private class AddBicloos extends AddMarker<Equipment> {

		/**
		 * Read once from getZoom in onPreExecute, then used for every item judged in
		 * doInBackground.
		 */
		private float mMapZoom;

		public AddBicloos(final GoogleMap map, final Iterable<Equipment> itemList) {
			super(map, itemList);
		}

		@Override
		protected void onPreExecute() {
			mMapZoom = getZoom();
		}

		@Override
		protected AddMarkerResult<Equipment> doInBackground(final Equipment item) {
			AddMarkerResult<Equipment> result = null;
			// Items switch to the detailed marker at zoom 16.3 and above; at 16.0 an unselected
			// item gets the compact icon, at 16.5 the named one.
			final boolean detailledZoom = mMapZoom >= 16.3f;

			final boolean detailled = isDetailed(item.getId());
			final boolean selected = isSelected(item.getId());

			// A marker is rebuilt only if the item has none yet, an unselected item's current form
			// disagrees with the zoom, or a selected item is still compact. For example, an
			// unselected detailed item at zoom 15 gives detailled=true and detailledZoom=false, so
			// it is rebuilt compact; otherwise null is returned and the foreground step does
			// nothing.
			if (!contains(item)
					|| (!selected && detailled != detailledZoom)
					|| (selected && !detailled)) {

				result = new AddMarkerResult<>();
				result.item = item;

				// A selected item always takes the detailed branch whatever the zoom; the detail
				// flag is recorded here, before the marker is placed.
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
				// The previous marker for this id goes first, so the id maps only to the new one;
				// removeMarker does nothing when there is none.
				removeMarker(result.item);

				final Marker marker = addMarker(result.markerOptions);
				registerMarker(marker, result.item);

				MapUtils.fadeInMarker(marker);
			}
		}
	}

	/**
	 * Replaces all bike data at once; markers already on the map keep the icons built from the old
	 * data.
	 */
	public void setBicloos(final List<Bicloo> bicloos) {
		mBicloos.clear();
		for (final Bicloo bicloo : bicloos) {
			mBicloos.put(bicloo.getId(), bicloo);
		}
	}

	@Override
	public float getItemZoom(final Equipment item) {
		// Always zero; in this class the 16.3 check in AddBicloos is what picks the detailed form.
		return 0;
	}

	@Override
	public MarkerOptions getMarker(final Equipment item) {
		final Bicloo bicloo = mBicloos.get(item.getId());
		// The compact marker is anchored at its centre (0.5, 0.5), so the icon's middle sits on
		// the station.
		final MarkerBuilder.MarkerResult buildedMarker = mBiclooMarkerBuilder.createDefaultMarker(bicloo, null);

		final MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
		markerOptions.icon(buildedMarker.getBitmapDescriptor());
		markerOptions.anchor(0.5f, 0.5f);

		return markerOptions;
	}

	@Override
	public MarkerOptions getDetailedMarker(final Equipment item) {
		final Bicloo bicloo = mBicloos.get(item.getId());

		final MarkerOptions markerOptions = new MarkerOptions();
		final MarkerBuilder.MarkerResult buildedMarker = mBiclooMarkerBuilder.createMarker(item.getName(), bicloo, null);

		markerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
		markerOptions.icon(buildedMarker.getBitmapDescriptor());
		// The detailed image's anchor comes from the builder rather than the fixed centre used for
		// the compact one.
		markerOptions.anchor(buildedMarker.getAlignmentX(), buildedMarker.getAlignmentY());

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
		// No separate icon is built for bike items, so a caller forwarding here gets null.
		return null;
	}
}
