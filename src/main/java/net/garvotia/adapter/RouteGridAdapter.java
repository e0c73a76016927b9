/*
 * Shows routes from a cursor as grid cells, each holding one route badge. A row whose id equals
 * ALL_LINES_ROW_ID is drawn with a fixed background color and symbol instead of its route data,
 * standing for the whole network.
 */
package net.garvotia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import net.garvotia.R;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.model.Route;
import net.garvotia.view.RouteView;

public class RouteGridAdapter extends CursorAdapter {

    /**
     * A row with this id is drawn as the "all lines" cell, so the cursor supplying the grid must
     * use this value for that entry.
     */
    public static final long ALL_LINES_ROW_ID = -1;

    private final LayoutInflater mLayoutInflater;
    private final RoutesDatabaseGateway mRoutesDatabaseGateway;

    public RouteGridAdapter(final Context context, final Cursor cursor) {
        super(context, cursor, false);

        mLayoutInflater = LayoutInflater.from(context);
        mRoutesDatabaseGateway = new RoutesDatabaseGateway();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.grid_item_route, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.routeView = (RouteView) view.findViewById(R.id.itemRoute);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        final Route route = mRoutesDatabaseGateway.getSingleFromCursor(cursor);

        // The special row still goes through getSingleFromCursor, so it must carry the same
        // columns as a real route.
        if (route.getId() == ALL_LINES_ROW_ID) {
            final int color = ContextCompat.getColor(context, R.color.all_network_background);
            viewHolder.routeView.setRoute(color, "\u221e");
        } else {
            viewHolder.routeView.setRoute(route);
        }
    }

    private static class ViewHolder {
        RouteView routeView;
    }
}
