/*
 * Drives the home-screen widgets from their broadcasts. onReceive turns the custom update action,
 * or the user-present broadcast, into a refresh of every placed widget of this provider, and the
 * custom click action into a click on one widget. Both paths read the widget's bookmark id and
 * type id through WidgetManager and resolve the equipment type. They then hand off to the stop
 * adapter for TYPE_STOP and to the equipment adapter for any other type. A missing id or an
 * unknown type renders the error layout instead, and that layout stays clickable through
 * setOnClickIntent.
 */
package net.garvotia.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import net.garvotia.R;
import net.garvotia.activity.WidgetConfigureActivity;
import net.garvotia.data.model.Equipment;
import net.garvotia.manager.WidgetManager;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

/**
 * Fournisseur d'informations des widget.
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * The update action triggers a full refresh; the click action is what setOnClickIntent
	 * attaches to each widget's root view.
	 */
	public static final String ACTION_WIDGET_UPDATE = "net.garvotia.appwidget.WidgetProvider.ACTION_WIDGET_UPDATE";
	public static final String ACTION_WIDGET_CLICK = "net.garvotia.appwidget.WidgetProvider.ACTION_WIDGET_CLICK";

	private static final String TAG = LogUtil.makeLogTag(WidgetProvider.class);

	private WidgetProviderAdapter mStopWidgetProviderAdapter = new StopWidgetProviderAdapter();
	private WidgetProviderAdapter mEquipmentWidgetProviderAdapter = new EquipmentWidgetProviderAdapter();

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still dispatches the standard widget broadcasts to onUpdate and the other
		// callbacks before the custom actions below are checked.
		super.onReceive(context, intent);

		String action = intent.getAction();
		// An intent without an action can match no case, so it is ignored.
		if (action == null) {
			return;
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		switch (action) {
			case ACTION_WIDGET_UPDATE:
			case Intent.ACTION_USER_PRESENT:
				// The ids are queried rather than read from the intent, so every placed instance
				// is refreshed, for example when the screen is unlocked.
				int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
						WidgetProvider.class));
				this.onUpdate(context, appWidgetManager, ids);
				break;
			case ACTION_WIDGET_CLICK:
				// Falls back to -1 when the extra is absent, and that id is passed on unchecked.
				int appWidgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						-1);
				this.onWidgetClick(context, appWidgetManager, appWidgetId);
				break;
		}
	}

	/**
	 * Appelé au clic du Widget.
	 */
	private void onWidgetClick(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		final WidgetManager widgetManager = new WidgetManager(context);

		// Récupère l'id du bookmark lié au widget.
		long equipmentId = widgetManager.getBookmarkId(appWidgetId);
		// A bookmark id of -1 means nothing is stored for this widget. Unlike the update path, a
		// click also opens the configuration screen.
		if (equipmentId == -1) {
			Log.e(TAG, String.format("No bookmark id found for widget %d", appWidgetId));
			bindError(context, appWidgetManager, appWidgetId);
			troubleshootWidget(context, appWidgetId);
			return;
		}

		// Récupère l'id du type d'équipement lié au bookmark.
		int equipmentTypeId = widgetManager.getBookmarkTypeId(appWidgetId);
		if (equipmentTypeId == -1) {
			Log.e(TAG, String.format("No type id found for widget %d", appWidgetId));
			bindError(context, appWidgetManager, appWidgetId);
			return;
		}

		// Récupère le type d'équipement.
		Equipment.Type type = Equipment.Type.getTypeById(equipmentTypeId);
		if (type == null) {
			Log.e(TAG, String.format("No equipment type found for type %d and widget %d", equipmentTypeId, appWidgetId));
			bindError(context, appWidgetManager, appWidgetId);
			return;
		}

		final WidgetProviderAdapter widgetProviderAdapter;
		// Stops get their own adapter, and every other resolved type shares the equipment adapter.
		if (Equipment.Type.TYPE_STOP.equals(type)) {
			widgetProviderAdapter = mStopWidgetProviderAdapter;
		} else {
			widgetProviderAdapter = mEquipmentWidgetProviderAdapter;
		}

		widgetProviderAdapter.onClick(context, widgetManager, type, equipmentId, appWidgetId);
	}

	/**
	 * Appelé pour mettre à jour tous les widgets.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The timestamp is written before any per-widget work, so it is recorded even when every
		// widget ends in the error branch or the id array is empty.
		PrefUtils.logWidgetLastExecution(context);

		// A single WidgetManager serves the whole loop.
		final WidgetManager widgetManager = new WidgetManager(context);
		for (int appWidgetId : appWidgetIds) {
			onUpdate(context, appWidgetManager, widgetManager, appWidgetId);
		}
	}

	/**
	 * This is the same lookup chain as onWidgetClick, but a missing bookmark only shows the error
	 * layout and never opens the configuration screen.
	 */
	private void onUpdate(Context context, AppWidgetManager appWidgetManager, WidgetManager widgetManager, int appWidgetId) {
		// Récupère l'id du bookmark lié au widget.
		long equipmentId = widgetManager.getBookmarkId(appWidgetId);
		if (equipmentId == -1) {
			Log.e(TAG, String.format("No bookmark id found for widget %d", appWidgetId));
			bindError(context, appWidgetManager, appWidgetId);
			return;
		}

		// Récupère l'id du type d'équipement lié au bookmark.
		int equipmentTypeId = widgetManager.getBookmarkTypeId(appWidgetId);
		if (equipmentTypeId == -1) {
			Log.e(TAG, String.format("No type id found for widget %d", appWidgetId));
			bindError(context, appWidgetManager, appWidgetId);
			return;
		}

		// Récupère le type d'équipement.
		Equipment.Type type = Equipment.Type.getTypeById(equipmentTypeId);
		if (type == null) {
			Log.e(TAG, String.format("No getEquipment type found for type %d and widget %d", equipmentTypeId, appWidgetId));
			bindError(context, appWidgetManager, appWidgetId);
			return;
		}

		final WidgetProviderAdapter widgetProviderAdapter;
		if (Equipment.Type.TYPE_STOP.equals(type)) {
			widgetProviderAdapter = mStopWidgetProviderAdapter;
		} else {
			widgetProviderAdapter = mEquipmentWidgetProviderAdapter;
		}

		widgetProviderAdapter.onUpdate(context, appWidgetManager, type, equipmentId, appWidgetId);
	}

	/**
	 * Appelé lorsque les options du widget ont changé.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		// An options change, such as a resize, re-renders just this widget through the full update
		// path.
		onUpdate(context, appWidgetManager, new int[]{appWidgetId});
	}

	/**
	 * Attache une intention donnée au RemoteViews, onClick.
	 *
	 * @param context   Contexte
	 * @param views     Le RemoteViews auquel attacher l'intention
	 */
	static void setOnClickIntent(Context context, int widgetId, RemoteViews views) {
		// Attach an on-click listener to the widget
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(WidgetProvider.ACTION_WIDGET_CLICK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// The widget id serves as the request code, which keeps one distinct PendingIntent per
		// widget. With a shared code, FLAG_UPDATE_CURRENT would overwrite the extras, and widgets
		// 3 and 7 would both report id 7.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Targeting the content root makes a tap anywhere on the widget fire the click.
		views.setOnClickPendingIntent(android.R.id.content, pendingIntent);
	}

	/**
	 * Affiche une erreur dans le layout.
	 */
	static synchronized void bindError(RemoteViews widgetLayout) {
		// This only edits a layout the caller builds and pushes itself; nothing is sent to
		// AppWidgetManager here.
		widgetLayout.setTextViewText(R.id.itemTime, "");
		widgetLayout.setViewVisibility(android.R.id.empty, View.VISIBLE);
	}

	/**
	 * Affiche une erreur dans le layout pour le widget donné.
	 */
	static synchronized void bindError(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// A fresh layout is built, so content from an earlier update is fully replaced once it is
		// pushed.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		views.setTextViewText(R.id.itemTitle, context.getString(R.string.ui_widget_configuration_lost_title));
		views.setTextViewText(R.id.itemTime, context.getString(R.string.ui_widget_configuration_lost_message));
		views.setImageViewResource(R.id.itemIcon, R.drawable.ic_error_small_dark);
		views.setViewVisibility(R.id.itemIcon, View.VISIBLE);
		views.setViewVisibility(R.id.itemSymbol, View.INVISIBLE);
		views.setViewVisibility(R.id.itemDescription, View.GONE);
		views.setViewVisibility(android.R.id.empty, View.GONE);

		// The error widget stays clickable, so a tap re-runs onWidgetClick, which opens the
		// configuration screen if the bookmark is still missing.
		setOnClickIntent(context, appWidgetId, views);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	static void troubleshootWidget(Context context, int appWidgetId) {
		Intent configureIntent = new Intent(context, WidgetConfigureActivity.class);
		configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The context here is not an activity, so starting an activity from it needs a new task.
		configureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(configureIntent);
	}
}
