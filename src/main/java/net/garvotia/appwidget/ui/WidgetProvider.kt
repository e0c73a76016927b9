/*
 * Draws every placed widget from the bookmark saved for it, and sends the work to a stop adapter
 * or an equipment adapter by the saved type. onReceive also handles a custom timed-update action
 * and the user-present broadcast. If the requested time is still ahead, it sets an exact alarm
 * that resends the same action; otherwise it refreshes all instances. When a widget's saved id or
 * type is missing or unknown, it gets a "configuration lost" layout. The companion holds the
 * action and extra keys, the error binders, and a helper that reopens the configuration screen.
 */
package net.garvotia.appwidget.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import net.garvotia.R
import net.garvotia.appwidget.domain.WidgetManager
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.settings.data.PrefUtils
import timber.log.Timber

class WidgetProvider : AppWidgetProvider() {

    /**
     * One provider serves both kinds of widget, so each enable or disable event goes to both
     * adapters.
     */
    private val stopWidgetProviderAdapter: WidgetProviderAdapter = StopWidgetProviderAdapter()
    private val equipmentWidgetProviderAdapter: WidgetProviderAdapter = EquipmentWidgetProviderAdapter()

    override fun onEnabled(context: Context) {
        Timber.i("onEnabled")

        super.onEnabled(context)

        stopWidgetProviderAdapter.onEnabled(context)
        equipmentWidgetProviderAdapter.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        Timber.i("onDisabled")

        super.onDisabled(context)

        stopWidgetProviderAdapter.onDisabled(context)
        equipmentWidgetProviderAdapter.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets the standard widget broadcasts reach onUpdate, onEnabled,
        // onDisabled and onAppWidgetOptionsChanged; the when below only adds the app's own
        // handling.
        super.onReceive(context, intent)

        Timber.i("onReceive ${intent.action}")

        val action = intent.action ?: return
        val appWidgetManager = AppWidgetManager.getInstance(context)
        when (action) {
            ACTION_WIDGET_UPDATE, Intent.ACTION_USER_PRESENT -> {
                // A missing extra gives 0, which is always in the past, so user-present broadcasts
                // refresh at once. For example, updateTime = now + 60000 sets an alarm, and when
                // that alarm's broadcast arrives at or after the time, the else branch refreshes.
                val updateTime = intent.getLongExtra(EXTRA_WIDGET_UPDATE_TIME, 0)
                // Every instance of this provider is refreshed, not only the one that asked for
                // it.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, WidgetProvider::class.java)
                )
                when {
                    System.currentTimeMillis() < updateTime -> rescheduleWidgetUpdate(
                        context,
                        updateTime
                    )
                    else -> onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                equipmentWidgetProviderAdapter.onDisabled(context)
                stopWidgetProviderAdapter.onDisabled(context)
            }
        }
    }

    /**
     * The same component, action and request code 0 always yield the same PendingIntent, and
     * FLAG_UPDATE_CURRENT swaps in the new time. Cancelling before setExact therefore leaves at
     * most one pending alarm. RTC does not wake the device; the broadcast arrives once it is
     * awake.
     */
    private fun rescheduleWidgetUpdate(context: Context, updateTime: Long) {
        Timber.i("rescheduleWidgetUpdate ${System.currentTimeMillis()} / $updateTime")
        val intent = Intent(context, WidgetProvider::class.java)
            .setAction(ACTION_WIDGET_UPDATE)
            .putExtra(EXTRA_WIDGET_UPDATE_TIME, updateTime)
        val pendingIntent = PendingIntentCompat.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        alarmManager.setExact(
            AlarmManager.RTC,
            updateTime,
            pendingIntent
        )
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Timber.d("onUpdate ${appWidgetIds.contentToString()}")

        // Logged once per batch, before any widget is drawn.
        PrefUtils.logWidgetLastExecution(context)

        // One WidgetManager is shared by every id in the batch.
        val widgetManager = WidgetManager(context)

        appWidgetIds.forEach { appWidgetId ->
            onUpdate(context, appWidgetManager, widgetManager, appWidgetId)
        }
    }

    /**
     * Each of the three checks ends with the error layout. A bookmark id of -1 or a type id of -1
     * means nothing was saved for this widget. A saved type id that Equipment.Type.getTypeById
     * cannot map gives null.
     */
    private fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetManager: WidgetManager,
        appWidgetId: Int,
    ) {
        val bookmarkId = widgetManager.getBookmarkId(appWidgetId)
        if (bookmarkId == -1L) {
            Timber.w("No bookmark id found for widget $appWidgetId")
            bindError(context, appWidgetManager, appWidgetId)
            return
        }
        val bookmarkTypeId = widgetManager.getBookmarkTypeId(appWidgetId)
        if (bookmarkTypeId == -1) {
            Timber.w("No type id found for widget $appWidgetId")
            bindError(context, appWidgetManager, appWidgetId)
            return
        }
        val equipmentTypeId = Equipment.Type.getTypeById(bookmarkTypeId)
        if (equipmentTypeId == null) {
            Timber.w("No getEquipment type found for type $bookmarkTypeId and widget $appWidgetId")
            bindError(context, appWidgetManager, appWidgetId)
            return
        }

        (
                if (Equipment.Type.TYPE_STOP == equipmentTypeId) stopWidgetProviderAdapter
                else equipmentWidgetProviderAdapter
                ).onUpdate(
                context = context,
                appWidgetManager = appWidgetManager,
                equipmentTypeId = equipmentTypeId,
                bookmarkId = bookmarkId,
                appWidgetId = appWidgetId
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        Timber.d("onAppWidgetOptionsChanged $appWidgetId")
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or any other options change redraws just this widget through the public
        // onUpdate, so the last execution is logged again.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    companion object {

        const val ACTION_WIDGET_UPDATE =
            "net.garvotia.appwidget.ui.WidgetProvider.ACTION_WIDGET_UPDATE"

        /**
         * Holds a time in epoch milliseconds, compared against System.currentTimeMillis in
         * onReceive.
         */
        const val EXTRA_WIDGET_UPDATE_TIME = "WidgetProvider.EXTRA_WIDGET_UPDATE_TIME"


        /**
         * Both overloads lock the companion object, so they never run at the same time. This one
         * only edits the caller's RemoteViews, blanking the time and showing the empty view; the
         * caller must push the views itself.
         */
        @Synchronized
        fun bindError(
            remoteViews: RemoteViews,
        ) {
            remoteViews.setTextViewText(R.id.itemTime, "")
            remoteViews.setViewVisibility(android.R.id.empty, View.VISIBLE)
        }

        /**
         * Builds a fresh layout instead of editing the current one, so all earlier content is
         * replaced. It hides the empty view that the other overload shows, and shows an error icon
         * in place of the symbol.
         */
        @Synchronized
        fun bindError(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            val remoteView = RemoteViews(context.packageName, R.layout.widget_layout)

            remoteView.setTextViewText(
                R.id.itemTitle,
                context.getString(R.string.ui_widget_configuration_lost_title)
            )
            remoteView.setTextViewText(
                R.id.itemTime,
                context.getString(R.string.ui_widget_configuration_lost_message)
            )
            remoteView.setImageViewResource(R.id.itemIcon, R.drawable.ic_error_small_dark)
            remoteView.setViewVisibility(R.id.itemIcon, View.VISIBLE)
            remoteView.setViewVisibility(R.id.itemSymbol, View.INVISIBLE)
            remoteView.setViewVisibility(R.id.itemDescription, View.GONE)
            remoteView.setViewVisibility(android.R.id.empty, View.GONE)
            appWidgetManager.updateAppWidget(appWidgetId, remoteView)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. Picking a bookmark
         * there overwrites the saved choice for the same id and redraws the widget.
         */
        fun troubleshootWidget(
            context: Context,
            appWidgetId: Int
        ) {
            val intent = Intent(context, WidgetConfigureActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }
}
