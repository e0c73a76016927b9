/*
 * Shows the stops of one route, drawn in the route's back colour. Plain markers use one of two
 * icons built once in the constructor, with the headsign icon chosen for stops whose step style is
 * nonzero. Detailed markers load the stop's equipment from the database and take their image from
 * a StopMarkerCache. Markers are placed by an AddStops task, which is also given the
 * OnMarkersAdded callback passed in at construction.
 */
package net.garvotia.map.wrapper;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.garvotia.data.gateway.database.EquipmentsDatabaseGateway;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.Stop;
import net.garvotia.map.builder.MarkerBuilder;
import net.garvotia.map.builder.StopMarkerBuilder;
import net.garvotia.map.cache.StopMarkerCache;
import net.garvotia.map.task.AddStops;
import net.garvotia.task.AddMarker;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.MapUtils;

public class RouteStopsMapWrapper extends MapWrapper<Stop> {

    private static final String TAG = LogUtil.makeLogTag(RouteStopsMapWrapper.class);

    private final StopMarkerCache<Equipment> mStopMarkerCache;
    private final EquipmentsDatabaseGateway mEquipmentsDatabaseGateway;
    private final BitmapDescriptor mMarkerIcon;
    private final BitmapDescriptor mHeadsignMarkerIcon;
    private final AddStops.OnMarkersAdded mOnMarkersAdded;

    public RouteStopsMapWrapper(final Context context, final GoogleMap map, final Route route, final AddStops.OnMarkersAdded onMarkersAdded) {
        super(map);
        // The builder is tinted with the route colour and wrapped in the cache through which every
        // detailed image is requested.
        StopMarkerBuilder stopMarkerBuilder = new StopMarkerBuilder<>(context);
        stopMarkerBuilder.setStopsColor(route.getBackColor());
        mStopMarkerCache = new StopMarkerCache<>(stopMarkerBuilder);
        mEquipmentsDatabaseGateway = new EquipmentsDatabaseGateway();

        // Both plain icons are created once here and shared by every stop marker of this wrapper.
        mMarkerIcon = MapUtils.createMarker(context, route.getBackColor());
        mHeadsignMarkerIcon = MapUtils.createHeadsignMarker(context, route.getBackColor());

        mOnMarkersAdded = onMarkersAdded;
    }

    @Override
    public BitmapDescriptor getMarkerIcon(Stop stop) {
        // Any nonzero step style gets the headsign icon; zero gets the ordinary one.
        if (stop.getStepStyle() != 0) {
            return mHeadsignMarkerIcon;
        } else {
            return mMarkerIcon;
        }
    }

    @Override
    protected long getId(final Stop stop) {
        // Stops are keyed by stop id, not by their equipment id.
        return stop.getStopId();
    }

    @Override
    protected double getLatitude(final Stop stop) {
        return stop.getLatitude();
    }

    @Override
    protected double getLongitude(final Stop stop) {
        return stop.getLongitude();
    }

    @Override
    public MarkerOptions getDetailedMarker(final Stop item) {
        final long equipmentId = item.getEquipmentId();
        // blockingGet holds the calling thread until the database lookup emits; the result is cast
        // to Equipment for the cache.
        final Equipment equipment = (Equipment) mEquipmentsDatabaseGateway
                .getById(equipmentId, Equipment.Type.TYPE_STOP)
                .blockingGet();

        final MarkerOptions markerOptions = new MarkerOptions();
        final MarkerBuilder.MarkerResult markerImg = mStopMarkerCache.getOrCreate(equipment);

        // The marker sits at the stop's own position rather than the equipment's.
        markerOptions.position(item.getPosition());
        markerOptions.icon(markerImg.getBitmapDescriptor());
        markerOptions.anchor(markerImg.getAlignmentX(), markerImg.getAlignmentY());

        return markerOptions;
    }

    @Override
    public MarkerOptions getMarker(Stop item) {
        // Plain markers are centred on the stop and use the icon chosen by getMarkerIcon.
        return new MarkerOptions()
                .position(item.getPosition())
                .icon(getMarkerIcon(item))
                .anchor(0.5f, 0.5f);
    }

    @Override
    protected AddMarker<Stop> createAddMakerTask(final GoogleMap map, final List<Stop> itemList) {
        return new AddStops<>(map, this, itemList, mOnMarkersAdded);
    }

    @Override
    public float getItemZoom(final Stop item) {
        // Every stop shares the zoom threshold 15.
        return 15f;
    }
}
