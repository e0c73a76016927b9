/*
 * Adds or refreshes stop markers, switching between detailed and plain icons by zoom and
 * selection, and notifies a listener when the task completes. doInBackground picks the marker and
 * records the state in the wrapper; doInForeground swaps the marker on the map.
 */
package net.garvotia.map.task;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import net.garvotia.data.model.Stop;
import net.garvotia.map.wrapper.MapWrapper;
import net.garvotia.task.AddMarker;
import net.garvotia.task.AddMarkerResult;

/**
 * Task to add stops markers on the map.
 *
 * @param <T> Type of stop to add.
 */
public class AddStops<T extends Stop> extends AddMarker<T> {

    private final MapWrapper<T> mMapWrapper;
    private final OnMarkersAdded mOnMarkersAdded;

    /**
     * Constructor.
     *
     * @param map        Map object.
     * @param mapWrapper Map Wrapper instance.
     * @param stops      Stops to add.
     */
    public AddStops(GoogleMap map, MapWrapper<T> mapWrapper, List<T> stops, OnMarkersAdded listener) {
        super(map, stops);
        mMapWrapper = mapWrapper;
        mOnMarkersAdded = listener;
    }

    @Override
    protected AddMarkerResult<T> doInBackground(T stop) {
        AddMarkerResult<T> addMarkerResult = null;

        final float minZoom = mMapWrapper.getItemZoom(stop);
        final boolean detailed = mMapWrapper.getMapZoom() >= minZoom;

        // The detailed and selected flags are keyed by stop id.
        boolean isDetailed = mMapWrapper.isDetailed(stop.getStopId());
        boolean isSelected = mMapWrapper.isSelected(stop.getStopId());
        // Example: for an unselected stop whose flag is true, dropping below minZoom makes
        // detailed false, so it is rebuilt with a plain marker and the flag is set to false.
        // Unchanged stops return null.
        if (!mMapWrapper.contains(stop) || (!isSelected && isDetailed != detailed) || (isSelected && !isDetailed)) {
            addMarkerResult = new AddMarkerResult<>();
            addMarkerResult.item = stop;
            // No cache check here: a detailed marker is built directly whenever the stop is
            // selected or zoomed in.
            if (isSelected || detailed) {
                addMarkerResult.markerOptions = mMapWrapper.getDetailedMarker(stop);
                mMapWrapper.setDetailed(stop.getStopId(), true);
            } else {
                addMarkerResult.markerOptions = mMapWrapper.getMarker(stop);
                mMapWrapper.setDetailed(stop.getStopId(), false);
            }
        }

        return addMarkerResult;
    }

    @Override
    protected void doInForeground(AddMarkerResult<T> addMarkerResult) {
        // Replaces any earlier marker for the stop; stopped tasks change nothing.
        if (addMarkerResult != null && !isStopped()) {
            mMapWrapper.removeMarker(addMarkerResult.item);
            final Marker marker = addMarker(addMarkerResult.markerOptions);
            mMapWrapper.registerMarker(marker, addMarkerResult.item);
        }
    }

    @Override
    protected void doOnComplete() {
        // The listener is called without a null check, so the constructor needs a non-null one.
        super.doOnComplete();
        mOnMarkersAdded.onMarkersAdded();
    }

    public interface OnMarkersAdded {
        void onMarkersAdded();
    }
}
