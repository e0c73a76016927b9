/*
 * Stores per-widget settings in the private "widgets" preferences, with keys of the form
 * "widget:<id>:<field>"; for id 42 the route code key is "widget:42:routeCode". Entries written by
 * saveWidgetInfo (bookmark id and type) and by saveStopWidgetInfo (route, direction and stop
 * codes) use separate keys, so one widget can hold both. Getters return -1 or null when nothing is
 * saved for that widget; getAll exposes the raw map for every widget.
 */
package net.garvotia.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import net.garvotia.data.model.Bookmarkable;
import net.garvotia.data.model.StopBookmarkRaw;

public class WidgetManager {

    private final SharedPreferences mSharedPreferences;

    public WidgetManager(final Context context) {
        mSharedPreferences = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    /**
     * Stores the bookmark's id and its type's numeric id; an existing entry for the same widget is
     * overwritten.
     */
    public void saveWidgetInfo(final int appWidgetId, final Bookmarkable bookmarkable) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(getIdKey(appWidgetId), bookmarkable.getBookmarkableId());
        editor.putInt(getTypeIdKey(appWidgetId), bookmarkable.getType().getId());
        editor.apply();
    }

    public void saveStopWidgetInfo(final int appWidgetId, final StopBookmarkRaw stopInfo) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(getRouteCodeKey(appWidgetId), stopInfo.getRouteCode());
        editor.putString(getDirectionCodeKey(appWidgetId), stopInfo.getDirectionCode());
        editor.putString(getStopCodeKey(appWidgetId), stopInfo.getStopCode());
        editor.apply();
    }

    /**
     * -1 means no bookmark id has been saved for this widget.
     */
    public long getBookmarkId(final int appWidgetId) {
        return mSharedPreferences.getLong(getIdKey(appWidgetId), -1);
    }

    public int getBookmarkTypeId(final int appWidgetId) {
        return mSharedPreferences.getInt(getTypeIdKey(appWidgetId), -1);
    }

    public String getRouteCode(final int appWidgetId) {
        return mSharedPreferences.getString(getRouteCodeKey(appWidgetId), null);
    }

    public String getDirectionCode(final int appWidgetId) {
        return mSharedPreferences.getString(getDirectionCodeKey(appWidgetId), null);
    }

    public String getStopCode(final int appWidgetId) {
        return mSharedPreferences.getString(getStopCodeKey(appWidgetId), null);
    }

    /**
     * Contains the keys of every widget, so callers must parse the id out of each
     * "widget:<id>:<field>" key themselves.
     */
    public Map<String, ?> getAll() {
        return mSharedPreferences.getAll();
    }

    private static String getIdKey(final int appWidgetId) {
        return "widget:" + appWidgetId + ":id";
    }

    private static String getTypeIdKey(final int appWidgetId) {
        return "widget:" + appWidgetId + ":typeId";
    }

    private static String getRouteCodeKey(final int appWidgetId) {
        return "widget:" + appWidgetId + ":routeCode";
    }

    private static String getDirectionCodeKey(final int appWidgetId) {
        return "widget:" + appWidgetId + ":directionCode";
    }

    private static String getStopCodeKey(final int appWidgetId) {
        return "widget:" + appWidgetId + ":stopCode";
    }
}
