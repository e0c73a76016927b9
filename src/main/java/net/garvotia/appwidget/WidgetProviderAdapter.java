package net.garvotia.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import net.garvotia.data.model.Equipment;
import net.garvotia.manager.WidgetManager;

/**
 * Adapter qui gère la mise à jour et le clic du widget selon le type d'équipement.
 */
interface WidgetProviderAdapter {
	/**
	 * Mise à jour du widget.
	 */
	void onUpdate(Context context, AppWidgetManager appWidgetManager, Equipment.Type type, long equipmentId, int appWidgetId);

	/**
	 * Mise à jour du widget au click.
	 */
	void onClick(Context context, WidgetManager widgetManager, Equipment.Type type, long equipmentId, int appWidgetId);
}
