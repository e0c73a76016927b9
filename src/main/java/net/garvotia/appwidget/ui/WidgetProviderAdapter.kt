/*
 * Contract that WidgetProvider forwards lifecycle events to; onUpdate receives an already resolved
 * type and bookmark id and draws one widget.
 */
package net.garvotia.appwidget.ui

import android.appwidget.AppWidgetManager
import android.content.Context
import net.garvotia.equipments.data.model.Equipment

interface WidgetProviderAdapter {

    fun onEnabled(context: Context)

    fun onDisabled(context: Context)

    fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        equipmentTypeId: Equipment.Type,
        bookmarkId: Long,
        appWidgetId: Int,
    )

}
