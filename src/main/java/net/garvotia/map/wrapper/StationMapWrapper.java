/*
 * Shows equipment on a Google map. Each item first gets one shared plain icon drawn in the stop
 * colour. A stop can then be swapped for a detailed marker built through a StopMarkerCache, which
 * the AddEquipments task shares. The cache's ready listener makes the swap only for TYPE_STOP
 * items inside the visible region, once the map zoom has reached getItemZoom, and only if the stop
 * is not yet flagged detailed. removeMarkers clears the map through the base class, then cancels
 * the cache.
 */
package net.garvotia.map.wrapper;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.garvotia.R;
import net.garvotia.data.model.Equipment;
import net.garvotia.map.builder.MarkerBuilder;
import net.garvotia.map.builder.StopMarkerBuilder;
import net.garvotia.map.cache.StopMarkerCache;
import net.garvotia.map.task.AddEquipments;
import net.garvotia.task.AddMarker;
import net.garvotia.utils.MapUtils;

public class StationMapWrapper extends MapWrapper<Equipment> {

    private final StopMarkerCache<Equipment> mStopMarkerCache;
    private final BitmapDescriptor mMarkerIcon;
    private final int mColor;

    public StationMapWrapper(final Context context,
                             final GoogleMap googleMap) {
        super(googleMap);
        final StopMarkerBuilder<Equipment> markerBuilder = new StopMarkerBuilder<>(context);
        mStopMarkerCache = new StopMarkerCache<>(markerBuilder);

        final StationMapWrapper wrapper = this;
        // Runs when the cache delivers a built marker; a null result or a non-stop item leaves the
        // map unchanged.
        mStopMarkerCache.setOnMarkerReadyListener(result -> {
            if (result == null) {
                return;
            }
            final Equipment stop = (Equipment) result.item;
            if( stop.getType() != Equipment.Type.TYPE_STOP) {
                return;
            }

            final float zoomItem = wrapper.getItemZoom(stop);
            final boolean canDisplayDetailed = wrapper.getMapZoom() >= zoomItem;
            final boolean isDetailed = wrapper.isDetailed(stop.getId());
            if (wrapper.isInVisibleRegion(stop) && canDisplayDetailed && !isDetailed) {
                // The plain marker for this stop is removed before the detailed one is registered,
                // so the stop is not drawn twice. The setDetailed call below then makes a later
                // result for the same stop fail the !isDetailed test.
                wrapper.removeMarker(stop);
                wrapper.registerMarker(wrapper.getMap().addMarker(result.markerOptions), stop);
                if (result.circleOptions != null) {
                    wrapper.registerCircle(wrapper.getMap().addCircle(result.circleOptions), stop);
                }
                wrapper.setDetailed(stop.getId(), true);
            }
        });

        // The colour is read first because the icon is drawn in it. That one icon is shared by
        // every plain marker, and getCircle tints circles with the same colour.
        mColor = ContextCompat.getColor(context, R.color.stop);
        mMarkerIcon = MapUtils.createMainMarker(context, mColor);
    }

    @Override
    public BitmapDescriptor getMarkerIcon(final Equipment entity) {
        return mMarkerIcon;
    }

    protected long getId(final Equipment entity) {
        return entity.getId();
    }

    protected double getLatitude(final Equipment entity) {
        return entity.getLatitude();
    }

    protected double getLongitude(final Equipment entity) {
        return entity.getLongitude();
    }

    /**
     * Heavier items become eligible for detail at lower zoom: weight 0 gives 16.5, weight 1 gives
     * 14.0 and weight 2 gives 11.5.
     */
    @Override
    public float getItemZoom(Equipment entity) {
        return 16.5f - entity.getWeight() * 2.5f;
    }


    /**
     * Returns null when the equipment has no radius, so no circle is added. Otherwise the radius
     * is used in metres, and the masks keep the colour's RGB while capping its alpha: with an
     * opaque stop colour the stroke gets alpha 0x60 and the fill 0x30.
     */
    @Override
    public CircleOptions getCircle(Equipment entity) {
        final LatLng position = entity.getPosition();
        final Float radius = entity.getRadius();
        if (radius == null) {
            return null;
        } else {
            final CircleOptions circleOptions = new CircleOptions()
                    .center(position)
                    .radius(radius.floatValue())
                    .strokeWidth(2)
                    .strokeColor(0x60ffffff & mColor)
                    .fillColor(0x30ffffff & mColor);

            return circleOptions;
        }
    }

    /**
     * Unlike getMarker, the anchor comes from the cache's builder result instead of the fixed
     * centre.
     */
    @Override
    public MarkerOptions getDetailedMarker(Equipment entity) {
        final MarkerBuilder.MarkerResult result = mStopMarkerCache.getOrCreate(entity);

        // Création du MarkerOptions.
        return new MarkerOptions()
                .position(entity.getPosition())
                .icon(result.getBitmapDescriptor())
                .anchor(result.getAlignmentX(), result.getAlignmentY());
    }

    @Override
    public MarkerOptions getMarker(Equipment entity) {
        return new MarkerOptions()
                .position(entity.getPosition())
                .icon(mMarkerIcon)
                .anchor(0.5f, 0.5f);
    }

    @Override
    protected AddMarker<Equipment> createAddMakerTask(final GoogleMap googleMap, final List<Equipment> equipments) {
        return new AddEquipments<>(googleMap, this, mStopMarkerCache, equipments);
    }

    @Override
    public void removeMarkers() {
        super.removeMarkers();
        mStopMarkerCache.cancel();
    }
}
