/*
 * Shows routes from a database cursor in a list with sticky headers. Rows are grouped under a
 * header for the route type read from cursor column 1. Each row is turned into a Route by the
 * gateway and shows its badge and headsigns. The header methods move the shared cursor to the
 * requested position, so they change its position for any other reader. Subclasses can replace the
 * row layout through createView.
 */
package net.garvotia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import net.garvotia.R;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.model.Route;
import net.garvotia.view.RouteView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RouteAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mLayoutInflater;
    private final RoutesDatabaseGateway mRoutesDatabaseGateway;
    private final String[] mRouteTypes;
    private final int mLayoutId;

    public RouteAdapter(final Context context, final Cursor cursor) {
        this(context, cursor, false);
    }

    public RouteAdapter(final Context context, final Cursor cursor, final boolean dense) {
        super(context, cursor, false);

        mLayoutInflater = LayoutInflater.from(context);
        // The dense flag picks the compact row layout over the full one.
        mLayoutId = dense ? R.layout.list_item_route_small : R.layout.list_item_route;
        mRouteTypes = context.getResources().getStringArray(R.array.route_types);
        mRoutesDatabaseGateway = new RoutesDatabaseGateway();
    }

    protected View createView(final LayoutInflater layoutInflater, final ViewGroup parent) {
        return layoutInflater.inflate(mLayoutId, parent, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = createView(mLayoutInflater, parent);
        // The child views are cached as tags keyed by their own ids, so bindView avoids finding
        // them again. A layout without a second line stores null there.
        view.setTag(R.id.itemRoute, view.findViewById(R.id.itemRoute));
        view.setTag(R.id.itemFirstLine, view.findViewById(R.id.itemFirstLine));
        view.setTag(R.id.itemSecondLine, view.findViewById(R.id.itemSecondLine));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final RouteView routeView = (RouteView) view.getTag(R.id.itemRoute);
        final TextView itemFirstLine = (TextView) view.getTag(R.id.itemFirstLine);
        final TextView itemSecondLine = (TextView) view.getTag(R.id.itemSecondLine);
        final Route route = mRoutesDatabaseGateway.getSingleFromCursor(cursor);

        routeView.setRoute(route);

        // A layout without a second line shows only the route letter. Otherwise, a single headsign
        // is shown when the two are equal or one is empty, and both are shown otherwise.
        if (itemSecondLine == null) {
            itemFirstLine.setText(context.getString(R.string.format_route, route.getLetter()));
        } else if (TextUtils.isEmpty(route.getHeadsignFrom()) ||
                route.getHeadsignFrom().equals(route.getHeadsignTo())) {
            itemFirstLine.setText(route.getHeadsignTo());
            itemSecondLine.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(route.getHeadsignTo()) ||
                route.getHeadsignTo().equals(route.getHeadsignFrom())) {
            itemFirstLine.setText(route.getHeadsignFrom());
            itemSecondLine.setVisibility(View.GONE);
        } else {
            itemFirstLine.setText(route.getHeadsignFrom());
            itemSecondLine.setText(route.getHeadsignTo());
            itemSecondLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_header, viewGroup, false);
        }

        final Cursor cursor = getCursor();
        cursor.moveToPosition(i);
        // Column 1 holds the route type. It is used as an index into the route_types array, and
        // getHeaderId reads the same value so rows of one type share a header.
        int routeType = cursor.getInt(1);

        String headerTitle;
        if (routeType < mRouteTypes.length) {
            headerTitle = mRouteTypes[routeType];
        } else {
            // Types past the end of the array still get a header, with the raw number shown.
            headerTitle = "Unknown : " + routeType;
        }

        ((TextView) convertView).setText(headerTitle);

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        // Returning the route type as the header id groups rows by type. The list only joins rows
        // into one section when they are next to each other, so the cursor must be sorted by type.
        final Cursor cursor = getCursor();
        cursor.moveToPosition(i);
        return cursor.getInt(1);
    }
}
