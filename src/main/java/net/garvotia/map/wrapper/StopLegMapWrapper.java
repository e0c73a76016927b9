/*
 * Shows the stops of a leg on a Google map. Plain markers use a centred icon in the leg colour,
 * with a headsign-style icon for stops that are not intermediate. Detailed markers come from a
 * StopMarkerCache built on a LegMarkerBuilder. The same cache is handed to the AddEquipments task
 * and exposed through getStopMarkerCache, and every stop uses zoom 15 as its item zoom.
 */
package net.garvotia.map.wrapper;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.garvotia.data.model.LegEquipment;
import net.garvotia.map.builder.LegMarkerBuilder;
import net.garvotia.map.builder.MarkerBuilder;
import net.garvotia.map.cache.StopMarkerCache;
import net.garvotia.map.task.AddEquipments;
import net.garvotia.task.AddMarker;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.MapUtils;

public class StopLegMapWrapper extends MapWrapper<LegEquipment> {

    @SuppressWarnings("unused")
    private static final String TAG = LogUtil.makeLogTag(StopLegMapWrapper.class);
    private final StopMarkerCache<LegEquipment> mStopMarkerCache;
    private final Context mContext;

    public StopLegMapWrapper(final Context context,
                             final GoogleMap googleMap) {
        super(googleMap);
        mContext = context;
        final LegMarkerBuilder markerBuilder = new LegMarkerBuilder(mContext);
        mStopMarkerCache = new StopMarkerCache<>(markerBuilder);
    }

    /**
     * Gives callers the cache shared with the add task; this class registers no ready listener on
     * it.
     */
    public StopMarkerCache<LegEquipment> getStopMarkerCache() {
        return mStopMarkerCache;
    }

    /**
     * Icons are drawn on each call in the entity's colour: intermediate stops get the plain marker
     * and all other stops the headsign marker.
     */
    @Override
    public BitmapDescriptor getMarkerIcon(final LegEquipment entity) {
        if (entity.isIntermediate()) {
            return MapUtils.createMarker(mContext, entity.getColor());
        } else {
            return MapUtils.createHeadsignMarker(mContext, entity.getColor());
        }
    }

    @Override
    protected long getId(LegEquipment entity) {
        return entity.getId();
    }

    @Override
    protected double getLatitude(LegEquipment entity) {
        return entity.getLatitude();
    }

    @Override
    protected double getLongitude(LegEquipment entity) {
        return entity.getLongitude();
    }

    /**
     * The anchor is taken from the cache's builder result instead of the fixed centre used by
     * getMarker.
     */
    @Override
    public MarkerOptions getDetailedMarker(LegEquipment entity) {
        final MarkerOptions markerOptions = new MarkerOptions();
        final MarkerBuilder.MarkerResult result = mStopMarkerCache.getOrCreate(entity);

        markerOptions.position(entity.getPosition());
        markerOptions.icon(result.getBitmapDescriptor());
        markerOptions.anchor(result.getAlignmentX(), result.getAlignmentY());
        return markerOptions;
    }

    @Override
    public MarkerOptions getMarker(LegEquipment entity) {
        return new MarkerOptions()
                .position(entity.getPosition())
                .icon(getMarkerIcon(entity))
                .anchor(0.5f, 0.5f);
    }

    @Override
    protected AddMarker<LegEquipment> createAddMakerTask(final GoogleMap googleMap, final List<LegEquipment> entities) {
        return new AddEquipments<>(googleMap, this, mStopMarkerCache, entities);
    }

    /**
     * Fixed at 15 for every leg stop, whatever its data.
     */
    @Override
    public float getItemZoom(LegEquipment entity) {
        return 15;
    }
}
