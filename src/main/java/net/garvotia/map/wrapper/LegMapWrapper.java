/*
 * Shows the equipment along a journey leg, bike stations and stops, on one map. Building marker
 * options is delegated, by item type, to an inner BiclooMapWrapper or StopLegMapWrapper, while
 * markers, detail flags and selection are kept in this wrapper under the leg id. Markers are
 * placed by an AddEquipments task sharing the stop marker cache. When that cache reports a
 * finished stop marker, the listener set up in the constructor swaps it in if the stop is visible,
 * the zoom threshold is reached and the stop is not yet detailed. New bike data drops every bike
 * marker and reruns placement for all items.
 */
package net.garvotia.map.wrapper;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.garvotia.data.model.Bicloo;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.LegEquipment;
import net.garvotia.map.task.AddEquipments;
import net.garvotia.task.AddMarker;

public class LegMapWrapper extends MapWrapper<LegEquipment> {

	private final BiclooMapWrapper mBiclooMapWrapper;
	private final StopLegMapWrapper mStopLegMapWrapper;

	public LegMapWrapper(final Context context, final GoogleMap map) {
		super(map);

		// Both inner wrappers draw on the same map but serve here as marker factories; the markers
		// they produce are registered in this wrapper.
		mBiclooMapWrapper = new BiclooMapWrapper(context, map);
		mStopLegMapWrapper = new StopLegMapWrapper(context, map);

		final LegMapWrapper wrapper = this;

		mStopLegMapWrapper.getStopMarkerCache().setOnMarkerReadyListener(result -> {

			// A null result carries no marker to place.
			if (result == null) {
				return;
			}

			final LegEquipment equipment = (LegEquipment) result.item;
			// Only stop items are handled; cache results for any other type are ignored.
			if (equipment.getType() != Equipment.Type.TYPE_STOP) {
				return;
			}

			final float itemZoom = wrapper.getItemZoom(equipment);
			final boolean zoomReached = wrapper.getMapZoom() >= itemZoom;
			final boolean detailed = wrapper.isDetailed(wrapper.getId(equipment));
			final boolean inVisibleRegion = wrapper.isInVisibleRegion(equipment);

			// With the item zoom of 15.5, a stop is not swapped in at map zoom 15 but is at 16,
			// provided it lies in the visible region (always true before a region is set) and is
			// not already detailed.
			if (inVisibleRegion
					&& zoomReached
					&& !detailed) {
				wrapper.removeMarker(equipment);

				final Marker marker = wrapper.getMap().addMarker(result.markerOptions);
				wrapper.registerMarker(marker, equipment);
				// Marking the stop detailed makes later cache callbacks for the same leg id skip
				// it.
				wrapper.setDetailed(wrapper.getId(equipment), true);

			}
		});

	}

	public void setBicloos(final List<Bicloo> bicloos) {
		mBiclooMapWrapper.setBicloos(bicloos);

		// Existing bike markers are removed before the refresh so none keeps an icon built from
		// the old bike data.
		removeBikesMarkers();
		refreshMarkers();
	}

	private void removeBikesMarkers() {
		for (final LegEquipment item : getItems()) {
			if (Equipment.Type.TYPE_BICLOO.equals(item.getType())) {
				removeMarker(item);
			}
		}
	}

	@Override
	public float getItemZoom(final LegEquipment item) {
		// Every leg item, bike or stop, uses 15.5 as its zoom threshold.
		return 15.5f;
	}

	@Override
	public MarkerOptions getMarker(final LegEquipment item) {
		return getMapWrapper(item).getMarker(item);
	}

	@Override
	public MarkerOptions getDetailedMarker(final LegEquipment item) {
		final MarkerOptions markerOptions = getMapWrapper(item).getDetailedMarker(item);
		// The position is overwritten with the leg item's own coordinates, whatever the delegate
		// set.
		markerOptions.position(new LatLng(item.getLatitude(), item.getLongitude()));
		return markerOptions;
	}

	@Override
	public BitmapDescriptor getMarkerIcon(LegEquipment item) {
		return getMapWrapper(item).getMarkerIcon(item);
	}

	@Override
	protected long getId(final LegEquipment item) {
		// Items are keyed by leg id, so two items with the same equipment but different leg ids
		// get separate markers and flags.
		return item.getLegId();
	}

	@Override
	protected double getLatitude(final LegEquipment item) {
		return item.getLatitude();
	}

	@Override
	protected double getLongitude(final LegEquipment item) {
		return item.getLongitude();
	}

	@Override
	protected AddMarker<LegEquipment> createAddMakerTask(final GoogleMap map, final List<LegEquipment> itemList) {
		return new AddEquipments<>(map, this, mStopLegMapWrapper.getStopMarkerCache(), itemList);
	}

	/**
	 * Picks the delegate by type; any type other than bike or stop throws IllegalStateException,
	 * so marker and icon calls must only see those two.
	 */
	private MapWrapper<? super LegEquipment> getMapWrapper(final LegEquipment item) {
		switch (item.getType()) {
		case TYPE_BICLOO:
			return mBiclooMapWrapper;
		case TYPE_STOP:
			return mStopLegMapWrapper;
		default:
			throw new IllegalStateException("Type not supported.");
		}
	}
}
