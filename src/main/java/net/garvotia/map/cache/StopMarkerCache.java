/*
 * Builds a stop marker for the cache by loading the equipment's routes from the database and
 * passing them, with the equipment's name, to a StopMarkerBuilder.
 */
package net.garvotia.map.cache;

import java.util.List;

import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Route;
import net.garvotia.map.builder.MarkerBuilder;
import net.garvotia.map.builder.StopMarkerBuilder;
import net.garvotia.utils.LogUtil;

public class StopMarkerCache<T extends Equipment> extends MarkerCache<T> {

    private static final String TAG = LogUtil.makeLogTag(StopMarkerCache.class);

    private final RoutesDatabaseGateway mRoutesDatabaseGateway;
    private final StopMarkerBuilder<T> mMarkerBuilder;

    public StopMarkerCache(final StopMarkerBuilder<T> markerBuilder) {
        super();

        mRoutesDatabaseGateway = new RoutesDatabaseGateway();
        mMarkerBuilder = markerBuilder;
    }

    @Override
    protected MarkerBuilder.MarkerResult createMarker(T element) {
        final List<Route> routes = mRoutesDatabaseGateway.getRoutesByEquipmentAsync(element.getId());
        return mMarkerBuilder.createMarker(element.getName(), element, routes);
    }
}
