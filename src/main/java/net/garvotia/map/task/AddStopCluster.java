/*
 * Places one marker for each stop cluster, using an icon built by MapUtils from the cluster's name
 * and centred on its position. Every cluster gets a result, so its marker is always replaced,
 * unlike the stop tasks, which skip unchanged items.
 */
package net.garvotia.map.task;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.garvotia.data.model.StopCluster;
import net.garvotia.map.wrapper.MapWrapper;
import net.garvotia.task.AddMarker;
import net.garvotia.task.AddMarkerResult;
import net.garvotia.utils.MapUtils;

/**
 * Task to add stops markers on the map.
 */
public class AddStopCluster extends AddMarker<StopCluster> {

    private Context mContext;
    private MapWrapper<StopCluster> mMapWrapper;

    /**
     * Constructor.
     *
     * @param map        Map object.
     * @param mapWrapper Map Wrapper instance.
     * @param stopCluster    Stop clusters to add.
     */
    public AddStopCluster(Context context, GoogleMap map, MapWrapper<StopCluster> mapWrapper, Iterable<StopCluster> stopCluster) {
        super(map, stopCluster);
        mContext = context;
        mMapWrapper = mapWrapper;
    }

    @Override
    protected AddMarkerResult<StopCluster> doInBackground(StopCluster cluster) {
        final AddMarkerResult<StopCluster> addMarkerResult = new AddMarkerResult<>();
        addMarkerResult.item = cluster;
        addMarkerResult.markerOptions = new MarkerOptions()
                .position(cluster.getPosition())
                .icon(MapUtils.createMarker(mContext, cluster.getName()))
                .anchor(0.5F, 0.5F);

        return addMarkerResult;
    }

    @Override
    protected void doInForeground(AddMarkerResult<StopCluster> addMarkerResult) {
        // Skips null results and stopped tasks; the old marker is removed before the new one is
        // registered, so each cluster has one.
        if (addMarkerResult != null && !isStopped()) {
            mMapWrapper.removeMarker(addMarkerResult.item);
            final Marker marker = addMarker(addMarkerResult.markerOptions);
            mMapWrapper.registerMarker(marker, addMarkerResult.item);
        }
    }

}
