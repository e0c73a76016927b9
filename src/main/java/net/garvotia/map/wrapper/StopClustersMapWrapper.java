/*
 * Shows stop clusters on a Google map as markers whose icon is drawn from the cluster name. The
 * detailed marker is the same as the plain one, and markers are added through an AddStopCluster
 * task that receives the context to draw them.
 */
package net.garvotia.map.wrapper;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.garvotia.data.model.StopCluster;
import net.garvotia.map.task.AddStopCluster;
import net.garvotia.task.AddMarker;
import net.garvotia.utils.MapUtils;

public class StopClustersMapWrapper extends MapWrapper<StopCluster> {

    private final Context mContext;

    public StopClustersMapWrapper(final Context context, final GoogleMap googleMap) {
        super(googleMap);
        mContext = context;
    }

    /**
     * Draws a new icon on each call from this cluster's own name.
     */
    @Override
    public BitmapDescriptor getMarkerIcon(final StopCluster entity) {
        final String text = entity.getName();
        return MapUtils.createMarker(mContext, text);
    }

    @Override
    protected long getId(StopCluster entity) {
        return entity.getId();
    }

    @Override
    protected double getLatitude(StopCluster entity) {
        return entity.getLatitude();
    }

    @Override
    protected double getLongitude(StopCluster entity) {
        return entity.getLongitude();
    }

    @Override
    public MarkerOptions getDetailedMarker(StopCluster entity) {
        return getMarker(entity);
    }

    @Override
    public MarkerOptions getMarker(StopCluster entity) {
        return new MarkerOptions()
                .position(entity.getPosition())
                .icon(getMarkerIcon(entity))
                .anchor(0.5f, 0.5f);
    }

    @Override
    protected AddMarker<StopCluster> createAddMakerTask(GoogleMap googleMap, List<StopCluster> entities) {
        return new AddStopCluster(mContext, googleMap, this, entities);
    }

    /**
     * 0 is the lowest zoom, so every map zoom is at or above a cluster's item zoom.
     */
    @Override
    public float getItemZoom(StopCluster entity) {
        return 0;
    }
}
