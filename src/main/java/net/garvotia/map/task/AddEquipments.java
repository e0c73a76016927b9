/*
 * Adds or refreshes equipment markers and their circles on the map. The constructor queues every
 * item in the stop marker cache, so detailed icons are built in the background. For each item,
 * doInBackground decides whether the marker must be rebuilt, picks a detailed or plain marker, and
 * records that choice in the wrapper. doInForeground then swaps in the new marker and circle.
 */
package net.garvotia.map.task;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import net.garvotia.data.model.Equipment;
import net.garvotia.map.cache.StopMarkerCache;
import net.garvotia.map.wrapper.MapWrapper;
import net.garvotia.task.AddMarker;
import net.garvotia.task.AddMarkerResult;

/**
 * Task to add stops markers on the map.
 *
 * @param <T> Type of stop to add.
 */
public class AddEquipments<T extends Equipment> extends AddMarker<T> {

    private final MapWrapper<T> mMapWrapper;
    private final StopMarkerCache<T> mStopMarkerCache;

    public AddEquipments(GoogleMap map, MapWrapper<T> mapWrapper, StopMarkerCache<T> stopMarkerCache, List<T> items) {
        super(map, items);
        mMapWrapper = mapWrapper;
        mStopMarkerCache = stopMarkerCache;
        mStopMarkerCache.addAll(items);
    }

    @Override
    protected AddMarkerResult<T> doInBackground(T stop) {
        AddMarkerResult<T> addMarkerResult = null;

        final float minZoom = mMapWrapper.getItemZoom(stop);
        // Detailed when the map zoom is at or above the item's own threshold.
        final boolean detailed = mMapWrapper.getMapZoom() >= minZoom;

        final boolean inCache = mStopMarkerCache.contains(stop.getId());
        // Flags and selection are keyed like the wrapper's markers (the leg id for leg items); the
        // cache stays keyed by equipment id.
        final long itemId = mMapWrapper.getItemId(stop);
        boolean isDetailed = mMapWrapper.isDetailed(itemId);
        boolean isSelected = mMapWrapper.isSelected(itemId);
        // Rebuilds when the item is visible but not yet on the map, or when it is unselected and
        // its recorded state differs from the zoom, or when it is selected but not yet detailed.
        // Otherwise the result is null and nothing changes.
        if ((mMapWrapper.isInVisibleRegion(stop) && !mMapWrapper.contains(stop))
                || (!isSelected && isDetailed != detailed)
                || (isSelected && !isDetailed)) {
            addMarkerResult = new AddMarkerResult<>();
            addMarkerResult.item = stop;
            // The circle is shown when the item is selected or zoomed in.
            if (isSelected || detailed) {
                addMarkerResult.circleOptions = mMapWrapper.getCircle(stop);
            }

            // If zoomed in but the icon is not cached yet, a plain marker is used and the flag is
            // set to false. The next pass then sees false != true and rebuilds, this time with the
            // detailed marker once it is cached.
            if (isSelected || (detailed && inCache)) {
                addMarkerResult.markerOptions = mMapWrapper.getDetailedMarker(stop);
                mMapWrapper.setDetailed(itemId, true);
            } else {
                addMarkerResult.markerOptions = mMapWrapper.getMarker(stop);
                mMapWrapper.setDetailed(itemId, false);
            }
        }

        return addMarkerResult;
    }

    @Override
    protected void doInForeground(AddMarkerResult<T> addMarkerResult) {
        // Removes the previous marker before adding, so each item keeps a single marker; stopped
        // tasks leave the map as it is.
        if (addMarkerResult != null && !isStopped()) {
            mMapWrapper.removeMarker(addMarkerResult.item);
            final Marker marker = addMarker(addMarkerResult.markerOptions);
            mMapWrapper.registerMarker(marker, addMarkerResult.item);

            // The old circle is always removed, and a new one is added only when options were set.
            mMapWrapper.removeCircle(addMarkerResult.item);
            if (addMarkerResult.circleOptions != null) {
                final Circle circle = addCircle(addMarkerResult.circleOptions);
                mMapWrapper.registerCircle(circle, addMarkerResult.item);
            }
        }
    }
}
