package net.garvotia.appwidget.domain

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.bookmarks.data.model.StopBookmarkRaw

class WidgetManager(
    context: Context,
) {
    private val sharedPreferences = context.getSharedPreferences("widgets", Context.MODE_PRIVATE)

    /**
     * Saves information about a widget configuration.
     *
     * @param widgetId The ID of the widget.
     * @param bookmarkable The bookmarkable associated with this widget.
     */
    fun saveWidgetInfo(widgetId: Int, bookmarkable: Bookmarkable) {
        // Both values go in one edit block, so the id and its type are applied together and never
        // saved apart.
        sharedPreferences.edit {
            putLong(getIdKey(widgetId), bookmarkable.bookmarkableId)
            putInt(getTypeIdKey(widgetId), bookmarkable.type.id)
        }
    }

    /**
     * Saves stop information about a widget configuration.
     *
     * @param widgetId The ID of the widget.
     * @param bookmark The stop bookmark associated with this widget.
     */
    fun saveStopWidgetInfo(widgetId: Int, bookmark: StopBookmarkRaw) {
        // Stop codes use the same widget-id keys as saveWidgetInfo and add to them without
        // clearing them, so a stop widget ends up with five entries.
        sharedPreferences.edit {
            putString(getRouteCodeKey(widgetId), bookmark.routeCode)
            putString(getDirectionCodeKey(widgetId), bookmark.directionCode)
            putString(getStopCodeKey(widgetId), bookmark.stopCode)
        }
    }

    /**
     * Retrieves the ID of the bookmarkable associated with a widget.
     *
     * @param widgetId The ID of the widget.
     * @return The ID of the bookmarkable, or -1 if not found.
     */
    fun getBookmarkId(widgetId: Int): Long {
        // -1 stands for "not configured", so stored ids must never be -1 or they read as missing.
        return sharedPreferences.getLong(getIdKey(widgetId), -1)
    }

    /**
     * Retrieves the type ID of the bookmarkable associated with a widget.
     *
     * @param widgetId The ID of the widget.
     * @return The type ID of the bookmarkable, or -1 if not found.
     */
    fun getBookmarkTypeId(widgetId: Int): Int {
        // The type id uses the same -1 sentinel as getBookmarkId, so no type may use -1 as its id.
        return sharedPreferences.getInt(getTypeIdKey(widgetId), -1)
    }

    /**
     * Retrieves the route code of a stop bookmarkable associated with a widget.
     *
     * @param widgetId The ID of the widget.
     * @return The route code, or null if not found.
     */
    fun getRouteCode(widgetId: Int): String? {
        return sharedPreferences.getString(getRouteCodeKey(widgetId), null)
    }

    /**
     * Retrieves the direction code of a stop bookmarkable associated with a widget.
     *
     * @param widgetId The ID of the widget.
     * @return The direction code, or null if not found.
     */
    fun getDirectionCode(widgetId: Int): String? {
        return sharedPreferences.getString(getDirectionCodeKey(widgetId), null)
    }

    /**
     * Retrieves the stop code of a stop bookmarkable associated with a widget.
     *
     * @param widgetId The ID of the widget.
     * @return The stop code, or null if not found.
     */
    fun getStopCode(widgetId: Int): String? {
        return sharedPreferences.getString(getStopCodeKey(widgetId), null)
    }

    /**
     * Retrieves all widget-related data stored in shared preferences.
     *
     * @return A map of all widget-related data.
     */
    fun getAll(): Map<String, *> {
        // The map covers every key in the "widgets" file, mixing Long, Int and String values from
        // all widgets.
        return sharedPreferences.all
    }

    /**
     * Every key starts with "widget:<id>:", so all entries for one widget share a prefix, e.g.
     * widget 42 stores "widget:42:id" and "widget:42:typeId".
     */
    companion object {
        private fun getIdKey(widgetId: Int): String = "widget:$widgetId:id"

        private fun getTypeIdKey(widgetId: Int): String = "widget:$widgetId:typeId"

        private fun getRouteCodeKey(widgetId: Int): String = "widget:$widgetId:routeCode"

        private fun getDirectionCodeKey(widgetId: Int): String = "widget:$widgetId:directionCode"

        private fun getStopCodeKey(widgetId: Int): String = "widget:$widgetId:stopCode"
    }
}
