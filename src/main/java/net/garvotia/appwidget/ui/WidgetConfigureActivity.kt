/*
 * Lets the user pick which bookmark a newly placed home-screen widget shows, then binds and draws
 * it. onCreate reads the widget id and marks the result as cancelled up front. onCreateContentView
 * shows a sorted list of stop and equipment bookmarks. A click stores the choice through
 * WidgetManager, which WidgetProvider later reads back. onWidgetConfigured then draws the widget
 * once and returns RESULT_OK with the id so the host keeps it.
 */
package net.garvotia.appwidget.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.dimensionResource
import net.garvotia.R
import net.garvotia.appwidget.domain.WidgetManager
import net.garvotia.bookmarks.data.database.EquipmentBookmarksViewDatabaseGateway
import net.garvotia.bookmarks.data.database.StopBookmarksDatabaseGateway
import net.garvotia.bookmarks.data.database.StopBookmarksRawDatabaseGateway
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.bookmarks.domain.BookmarkableGroupComparator
import net.garvotia.core.domain.getAttrResourceId
import net.garvotia.core.domain.launchAndForget
import net.garvotia.core.ui.BottomSheetActivity
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.equipments.data.model.Equipment
import timber.log.Timber

class WidgetConfigureActivity : BottomSheetActivity() {

    /**
     * Stays 0 until onCreate reads the extra, and every save and redraw in this class keys on it.
     */
    private var appWidgetId: Int = 0
    /**
     * Set in onCreate, which must run before any bookmark click reaches onBookmarkClick.
     */
    private lateinit var widgetManager: WidgetManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        widgetManager = WidgetManager(this)
        // Set before anything else so that leaving the screen, or the early finish below, reports
        // a cancelled configuration to the widget host.
        setResult(RESULT_CANCELED)

        // Gets the intent that started this activity and extracts the application widget's ID.
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            Timber.d("App widget id : $appWidgetId")
        }
        // If this activity was started with an intent without extras, it should finish immediately.
        else
            finish()
    }

    override fun getTitleResId(): Int {
        return R.string.ui_widget_label
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        return ComposeView(this).apply {
            // Created once per content view; the lists themselves are read during composition, not
            // remembered.
            val equipmentBookmarksGateway = EquipmentBookmarksViewDatabaseGateway()
            val stopBookmarksGateway = StopBookmarksDatabaseGateway()
            setContent {
                AzureTheme {
                    // remember keeps the theme attribute lookup from repeating on recomposition;
                    // dimensionResource then turns the resolved id into a Dp.
                    val dialogPreferredPadding = remember {
                        context.getAttrResourceId(R.attr.dialogPreferredPadding)
                    }
                    val padding = dimensionResource(dialogPreferredPadding)
                    val equipments = equipmentBookmarksGateway.getBookmarks()
                    val stops = stopBookmarksGateway.getBookmarks()
                    val list = ArrayList<Bookmarkable>().apply {
                        addAll(stops)
                        // Stops come only from their own gateway; equipment bookmarks of
                        // TYPE_PLACE are dropped and are never offered for a widget.
                        addAll(equipments.filterNot { it.type == Equipment.Type.TYPE_PLACE })
                    }
                    // Sorting after the merge lets the comparator interleave stops and equipments
                    // by group instead of keeping the two sources apart.
                    list.sortWith(BookmarkableGroupComparator())
                    WidgetConfigureScreen(
                        horizontalPadding = padding,
                        bookmarks = list,
                        onClick = { onBookmarkClick(it) })
                }
            }
        }
    }

    /**
     * The generic info is saved first for every type, because WidgetProvider reads the bookmark id
     * and type id back and draws the error layout when either is missing.
     */
    internal fun onBookmarkClick(bookmark: Bookmarkable) {
        widgetManager.saveWidgetInfo(appWidgetId, bookmark)

        // Stops need an extra raw record for their widget, and onWidgetConfigured runs only after
        // that record is saved inside the launched block, so the first draw sees it.
        if (Equipment.Type.TYPE_STOP == bookmark.type) {
            launchAndForget {
                val stopGateway = StopBookmarksRawDatabaseGateway()
                val stopBookmark = stopGateway.stopBookmarkRaw(bookmark.bookmarkableId)!!
                widgetManager.saveStopWidgetInfo(appWidgetId, stopBookmark)

                onWidgetConfigured()
            }
        } else {
            onWidgetConfigured()
        }

        // For stops this log runs right after the block is launched, possibly before the widget
        // has been configured.
        Timber.d("Assigning widget $appWidgetId with $bookmark")
    }

    /**
     * The widget is drawn before the result is set and the activity finishes, so it already has
     * content when control returns to the host.
     */
    internal fun onWidgetConfigured() {
        configureWidget(appWidgetId)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }


    /**
     * Pushes the bare layout, then calls a fresh WidgetProvider's onUpdate directly for this one
     * id, so the widget is filled right away instead of waiting for a later update broadcast.
     */
    private fun configureWidget(appWidgetId: Int) {
        val views = RemoteViews(this.packageName, R.layout.widget_layout)
        val widgetManager = AppWidgetManager.getInstance(this)
        widgetManager.updateAppWidget(appWidgetId, views)
        val widgetProvider = WidgetProvider()
        widgetProvider.onUpdate(this, widgetManager, intArrayOf(appWidgetId))
    }

}
