/*
 * Keeps a home-screen widget showing one bookmarked bike station or park, with its live
 * availability. onUpdate looks the equipment up in the local database through execute and hands it
 * to bindView. bindView pushes a base layout, attaches a click intent and, for bike or park types,
 * collects a repository flow whose emissions rewrite the availability line on the same RemoteViews
 * and push it again. Those flows run in this adapter's own scope on the main dispatcher under one
 * SupervisorJob, which onDisabled cancels. Both repositories are shared by every widget this
 * adapter binds.
 */
package net.garvotia.appwidget.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import net.garvotia.R
import net.garvotia.appwidget.domain.WidgetManager
import net.garvotia.bikes.data.BikesRepository
import net.garvotia.bikes.data.model.Bike
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.launchAndForget
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.parks.data.ParksRepository
import net.garvotia.parks.data.model.Park
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

class EquipmentWidgetProviderAdapter : WidgetProviderAdapter, CoroutineScope {

    /**
     * Parent of every flow collection launched in bindView, so cancelling it stops all live
     * updates at once.
     */
    private var job: Job = SupervisorJob()

    /**
     * Flow callbacks run on the main dispatcher, where they touch RemoteViews and AppWidgetManager
     * directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val bikesRepository: BikesRepository = BikesRepository()
    private val parksRepository: ParksRepository = ParksRepository()

    override fun onEnabled(context: Context) {

    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        type: Equipment.Type,
        bookmarkId: Long,
        appWidgetId: Int
    ) {
        // The lookup is the first lambda. Its result, which may be null, goes to bindView, and a
        // throwable goes to the third lambda, which falls back to the error layout for this
        // widget.
        execute({
            EquipmentsDatabaseGateway().getEquipment(bookmarkId, type)
        }, { equipment ->
            bindView(context, appWidgetManager, appWidgetId, equipment)
        }, { throwable ->
            Timber.e(throwable, "onUpdate  ${throwable.message}")
            WidgetProvider.bindError(context, appWidgetManager, appWidgetId)
        })
    }

    /**
     * Ends every running bike or park collection started by bindView.
     */
    override fun onDisabled(context: Context) {
        job.cancel()
    }

    private fun bindView(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        equipment: Equipment?
    ) {
        Timber.d("bindView  $appWidgetId $equipment")
        val views = RemoteViews(context.packageName, R.layout.widget_layout)

        // With no record there is nothing to open or track, so the error layout is pushed and the
        // click intent and live data are skipped.
        if (equipment == null) {
            WidgetProvider.bindError(views)
            manager.updateAppWidget(appWidgetId, views)
            return
        }

        val equipmentType = equipment.type
        // The base state is pushed right away so the title and icon appear before any availability
        // arrives.
        views.setViewVisibility(R.id.itemDescription, View.GONE)
        views.setViewVisibility(R.id.itemIcon, View.VISIBLE)
        views.setViewVisibility(R.id.itemSymbol, View.VISIBLE)
        views.setTextViewText(R.id.itemTitle, equipment.name)
        views.setImageViewResource(R.id.itemIcon, equipmentType.iconContainedRes)
        views.setInt(R.id.itemTitle, "setMaxLines", 2)
        manager.updateAppWidget(appWidgetId, views)
        // setOnClick reads the equipment again on its own and calls updateAppWidget once more
        // after attaching the intent.
        setOnClick(context, manager, appWidgetId, views)

        when (equipmentType) {
            Equipment.Type.TYPE_BIKE -> {
                // Starts a refresh of all bikes without waiting for it; the getBike flow below is
                // collected on its own.
                launchAndForget {
                    bikesRepository.getAll(context)
                }

                // Each emission rewrites only the availability text and pushes the whole
                // RemoteViews. A null bike, or an error caught before collection ends, shows the
                // error layout instead.
                bikesRepository.getBike(equipment.id)
                    .catch { throwable ->
                        Timber.e(throwable, "getBike ${throwable.message}")
                        WidgetProvider.bindError(views)
                        manager.updateAppWidget(appWidgetId, views)
                    }
                    .onEach { bike ->
                        if (bike == null) {
                            WidgetProvider.bindError(views)
                        } else {
                            bindBike(context, bike, views)
                        }
                        manager.updateAppWidget(appWidgetId, views)
                    }.launchIn(this)
            }
            Equipment.Type.TYPE_PARK -> {
                launchAndForget {
                    parksRepository.getAll(context)
                }

                // Same pattern as the bike branch: a null park or a caught error shows the error
                // layout.
                parksRepository.getPark(equipment.id)
                    .catch { throwable ->
                        Timber.e(throwable, "getPark ${throwable.message}")
                        WidgetProvider.bindError(views)
                        manager.updateAppWidget(appWidgetId, views)
                    }
                    .onEach { park ->
                        if (park == null) {
                            WidgetProvider.bindError(views)
                        } else {
                            bindPark(context, park, views)
                        }
                        manager.updateAppWidget(appWidgetId, views)
                    }.launchIn(this)
            }
            else -> Unit
        }
    }

    private fun setOnClick(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews
    ) {
        // Takes the bookmark id and type stored for this widget rather than the equipment passed
        // to bindView. The !! turn an unknown type id or a missing record into an exception inside
        // the block.
        execute({
            val widgetManager = WidgetManager(context)
            val bookmarkId = widgetManager.getBookmarkId(appWidgetId)
            val bookmarkType = widgetManager.getBookmarkTypeId(appWidgetId)
            val type = Equipment.Type.getTypeById(bookmarkType)!!
            EquipmentsDatabaseGateway().getEquipment(bookmarkId, type)!!
        }, { equipment ->
            val i = EquipmentActivity.create(context, equipment)
            // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK makes
            // it the only activity in that task.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent =
                PendingIntentCompat.getActivity(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(android.R.id.background, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        })
    }

    internal fun bindBike(
        context: Context,
        bike: Bike?,
        views: RemoteViews
    ) {
        Timber.d("bindBike $bike")

        if (bike == null) {
            return
        }

        val resources = context.resources
        // getQuantityString picks the plural form from the count and also formats that count into
        // it, so bike.bikes = 1 selects the singular form.
        val textBikes = resources.getQuantityString(
            R.plurals.format_bikes_remainingBikes,
            bike.bikes,
            bike.bikes
        )
        val textSpaces = resources.getQuantityString(
            R.plurals.format_bikes_remainingSlots,
            bike.stands,
            bike.stands
        )

        // Joins the bike and slot texts into one line and hides the empty view.
        views.setTextViewText(R.id.itemTime, FormatUtils.formatWithDot(textBikes, textSpaces))
        views.setViewVisibility(android.R.id.empty, View.GONE)
    }

    internal fun bindPark(
        context: Context,
        park: Park?,
        views: RemoteViews
    ) {
        Timber.d("bindPark $park")

        if (park == null) {
            return
        }

        val resources = context.resources
        val text: String
        // Only OPEN shows a count, the free spaces. CLOSED and SUBSCRIBERS show fixed labels, and
        // any other status shows the no-data text.
        text = when (park.status) {
            Park.Status.CLOSED -> resources.getString(R.string.ui_parks_status_closed)
            Park.Status.SUBSCRIBERS -> resources.getString(R.string.ui_parks_status_subscribers)
            Park.Status.OPEN -> resources.getQuantityString(
                R.plurals.format_bikes_remainingSlots,
                park.spaces,
                park.spaces
            )
            else -> resources.getString(R.string.ui_error_noData)
        }

        views.setTextViewText(R.id.itemTime, text)
        views.setViewVisibility(android.R.id.empty, View.GONE)
    }
}
