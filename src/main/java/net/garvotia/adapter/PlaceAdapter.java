/*
 * Shows a mixed list of places and text actions, each drawn with its own row layout. Place rows
 * get an icon chosen from the place type, or for addresses from the establishment type. Stops show
 * their routes in a grid, while other places show their vicinity text. A stop's routes come from
 * the routes database gateway on a background subscription. They are kept in an LRU cache keyed by
 * the stop id, and each row's holder keeps the subscription so a recycled row can cancel it. Items
 * are added through add/addAll, which do not notify observers, so callers must call
 * notifyDataSetChanged themselves; clear does notify.
 */
package net.garvotia.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvotia.R;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.model.Action;
import net.garvotia.data.model.Place;
import net.garvotia.data.model.Route;
import net.garvotia.view.GridRoutesView;

public class PlaceAdapter extends BaseAdapter {

    /**
     * Maps an establishment type string to its icon. Some types share an icon, such as
     * train_station and transit_station, or health and hospital. A type with no entry, or a null
     * one, keeps the default place icon.
     */
    private static final Map<String, Integer> sImageMap = new HashMap<>();
    static {
        sImageMap.put("bar", R.drawable.ic_establishment_bar);
        sImageMap.put("food", R.drawable.ic_establishment_food);
        sImageMap.put("train_station", R.drawable.ic_establishment_train_station);
        sImageMap.put("transit_station", R.drawable.ic_establishment_train_station);
        sImageMap.put("cinema", R.drawable.ic_establishment_movie_theater);
        sImageMap.put("health", R.drawable.ic_establishment_health);
        sImageMap.put("hospital", R.drawable.ic_establishment_health);
        sImageMap.put("grocery_or_supermarket", R.drawable.ic_establishment_grocery);
        sImageMap.put("parking", R.drawable.ic_establishment_parking);
        sImageMap.put("library", R.drawable.ic_establishment_library);
        sImageMap.put("lodging", R.drawable.ic_establishment_lodging);
        sImageMap.put("cafe", R.drawable.ic_establishment_cafe);
        sImageMap.put("city", R.drawable.ic_establishment_city);
    }

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final List<Object> mObjects;
    private final RoutesDatabaseGateway mRoutesDatabaseGateway;
    private final LruCache<Long, List<Route>> mRoutesCache;

    public PlaceAdapter(final Context context) {
        mContext = context;

        mObjects = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(context);
        mRoutesDatabaseGateway = new RoutesDatabaseGateway();

        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = am.getMemoryClass();
        // The value passed as the LruCache max size is the device memory class times 1024 * 1024 /
        // 16. For example, a memory class of 64 gives 64 * 1048576 / 16 = 4194304.
        final int targetMemSize = memClass * 1024 * 1024 / 16; /* 1/16th of the app memory */
        mRoutesCache = new LruCache<>(targetMemSize);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int i) {
        return mObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of values returned by getItemViewType, 0 and 1, so the
        // list only recycles a row into a row of the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Actions use type 1 and everything else uses type 0. getView casts type 0 items to Place,
        // so any other object kind would fail there.
        return (getItem(position) instanceof Action) ? 1 : 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final int type = getItemViewType(i);

        if (convertView == null) {
            if (type != 1) {
                convertView = newView(viewGroup);
            } else {
                convertView = newActionView(viewGroup);
            }
        }

        if (type != 1) {
            bindPlace(i, convertView);
        } else {
            bindAction(i, convertView);
        }

        return convertView;
    }

    private void bindAction(int i, View convertView) {
        final Action action = (Action) getItem(i);
        ((TextView) convertView).setText(action.getTitle());
    }

    private void bindPlace(int i, View convertView) {
        final Place item = (Place) getItem(i);

        // The default icon is used for any type not handled below, and for an address whose
        // establishment type has no icon mapped.
        int imageResId = R.drawable.ic_item_place;

        switch (item.getType()) {
            case BICLOO:
                imageResId = R.drawable.ic_item_bike;
                break;
            case CURRENT_LOCATION:
                imageResId = R.drawable.ic_place_current_location;
                break;
            case FAVORITE:
                imageResId = R.drawable.ic_item_place_favorite;
                break;
            case HISTORY:
                imageResId = R.drawable.ic_place_history;
                break;
            case PARK:
                imageResId = R.drawable.ic_item_park;
                break;
            case STOP:
                imageResId = R.drawable.ic_item_bus;
                break;
            case ADDRESS:
                String establishmentType = item.getEstablishmentType();
                // A lookup of a null establishment type simply misses, so that address keeps the
                // default icon.
                if (sImageMap.containsKey(establishmentType)) {
                    imageResId = sImageMap.get(establishmentType);
                }
                break;
            default:
                break;
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.itemTitle.setText(item.getName());

        // Désabonne la tache précédente
        if (viewHolder.disposable != null)
            viewHolder.disposable.dispose();

        // Stops show a grid of routes, and every other type shows its vicinity line. Each branch
        // sets the visibility of both views, so a recycled row never keeps the other mode's view
        // visible.
        if (item.getType() == Place.Type.STOP) {
            bindRoutes(item, viewHolder);
        } else {
            bindVicinity(item, viewHolder);
        }

        viewHolder.itemIcon.setImageResource(imageResId);
        // This is stored last on purpose. While bindRoutes runs, the holder still refers to the
        // place the row showed before, which its skip check compares against.
        viewHolder.place = item;
    }

    private void bindVicinity(Place place, ViewHolder viewHolder) {
        viewHolder.itemDescription.setVisibility(View.VISIBLE);
        viewHolder.itemRoutes.setVisibility(View.GONE);
        String strVicinity = place.getVicinity();
        // The vicinity is hidden when it is empty or just repeats the place name.
        if (!TextUtils.isEmpty(strVicinity) && !strVicinity.equals(place.getName())) {
            viewHolder.itemDescription.setText(strVicinity);
            viewHolder.itemDescription.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemDescription.setText(null);
            viewHolder.itemDescription.setVisibility(View.GONE);
        }
    }

    private void bindRoutes(final Place place, final ViewHolder viewHolder) {
        // Skips the reload when the same stop is shown again and its routes are already visible
        // and cached.
        if (place.equals(viewHolder.place) && viewHolder.itemRoutes.getVisibility() == View.VISIBLE
                && mRoutesCache.get(Long.valueOf(place.getId())) != null)
            return;

        // The place id is parsed as a long. That value is used both as the cache key and as the
        // equipment id queried in the database.
        final long equipmentId = Long.valueOf(place.getId());

        viewHolder.itemDescription.setVisibility(View.GONE);
        viewHolder.itemRoutes.setVisibility(View.VISIBLE);

        final List<Route> routes = mRoutesCache.get(equipmentId);
        if (routes != null) {
            bindRoutes(routes, viewHolder);
        } else {
            // The route grid is cleared before the load starts, so a recycled row does not show
            // the previous stop's routes while the query runs.
            viewHolder.itemRoutes.setRoutes(null);
            // The subscription is stored in the holder so the next bindPlace on this row can
            // dispose of it before binding another item.
            viewHolder.disposable = mRoutesDatabaseGateway.getRoutesByEquipment(equipmentId)
                    .observeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<Route>>() {

                        @Override
                        public void onSuccess(final List<Route> routes) {
                            // The result is cached before the disposed check, so a load cancelled
                            // by recycling still saves its routes for the next time the stop is
                            // shown.
                            mRoutesCache.put(equipmentId, routes);
                            if (isDisposed())
                                return;
                            bindRoutes(routes, viewHolder);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A cancelled load must not touch views that now belong to another
                            // item. A failed load hides both the description and the routes.
                            if (isDisposed())
                                return;
                            viewHolder.itemDescription.setVisibility(View.GONE);
                            viewHolder.itemRoutes.setVisibility(View.GONE);
                        }
                    });
        }
    }

    private void bindRoutes(final List<Route> routes, final ViewHolder viewHolder) {
        if (routes.isEmpty()) {
            viewHolder.itemRoutes.setVisibility(View.GONE);
            viewHolder.itemRoutes.setRoutes(null);

            // When a stop has no routes, the routes view is replaced by a message that embeds the
            // lowercased word for today.
            final String today = getContext().getString(R.string.ui_datetime_today).toLowerCase();
            final String stop_empty = getContext().getString(R.string.ui_stop_empty, today);
            viewHolder.itemDescription.setText(stop_empty);
            viewHolder.itemDescription.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemRoutes.setVisibility(View.VISIBLE);
            viewHolder.itemRoutes.setRoutes(routes);
            viewHolder.itemDescription.setVisibility(View.GONE);
        }
    }

    private View newView(ViewGroup viewGroup) {
        final View view = mLayoutInflater.inflate(R.layout.list_item_place, viewGroup, false);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
        viewHolder.itemDescription = (TextView) view.findViewById(R.id.itemDescription);
        viewHolder.itemIcon = (ImageView) view.findViewById(R.id.itemIcon);
        viewHolder.itemRoutes = (GridRoutesView) view.findViewById(R.id.itemRoutes);
        // The holder is stored as the tag because bindPlace reads it back from every recycled
        // place row.
        view.setTag(viewHolder);

        return view;
    }

    /**
     * bindAction casts this layout's root straight to TextView, so the layout must keep a TextView
     * as its root.
     */
    public View newActionView(ViewGroup viewGroup) {
        return mLayoutInflater.inflate(R.layout.list_action_text, viewGroup, false);
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    /**
     * Each object goes through add, so the same de-duplication rules apply. Observers are not
     * notified.
     */
    public void addAll(final Collection<?> objects) {
        for (final Object object : objects) {
            add(object);
        }
    }

    /**
     * An address equal to one already in the list is never added twice. The existing entry is
     * replaced in place only when it lacks an establishment type and the new one has one, so the
     * row can gain a specific icon. Other equal places and actions fall through and are appended
     * again.
     */
    public void add(final Object object) {
        if (mObjects.contains(object) && object instanceof Place) {
            Place place = (Place) object;
            if (place.getType() == Place.Type.ADDRESS) {
                int indexOf = mObjects.indexOf(object);
                Place currentElement = (Place) mObjects.get(indexOf);
                if (currentElement.getEstablishmentType() == null
                        && place.getEstablishmentType() != null) {
                    mObjects.remove(indexOf);
                    mObjects.add(indexOf, place);
                }
                return;
            }
        }
        mObjects.add(object);
    }

    /**
     * place is the last place bound to the row, and disposable is its pending route load, if any.
     */
    private static class ViewHolder {
        TextView itemTitle;
        TextView itemDescription;
        ImageView itemIcon;
        GridRoutesView itemRoutes;
        Place place;
        Disposable disposable;
    }
}
