/*
 * Shows the schedules of one stop for a chosen day. It reads the stop and date from its launch
 * intent, colors the window, navigation bar, divider and header from the stop's route color, and
 * hosts a SchedulesFragment in the content frame. The header subtitle is filled later, in
 * onPostCreate, from a direction looked up with the same date and the stop's route id and
 * direction code. Callers build the launch intent through create, which packs the extras under the
 * keys that onCreate reads back.
 */
package net.garvotia.schedules.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.divider.MaterialDivider
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.ui.BaseActivity
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.ui.RouteView
import net.garvotia.stops.data.model.Stop
import timber.log.Timber
import java.util.Date

class SchedulesActivity : BaseActivity() {

    private lateinit var headerTitle: TextView
    private lateinit var headerSubtitle: TextView
    private lateinit var stop: Stop
    private lateinit var date: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedules)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val intent = intent
        val stop = intent.getParcelableExtra<Stop>(STOP_EXTRA)
        // Without a stop there is nothing to show, so the activity closes before any view or field
        // is set.
        if (stop == null) {
            finish()
            return
        }
        this.stop = stop
        // The date travels as epoch milliseconds; when the extra is absent, the current time is
        // used instead.
        this.date = Date(intent.getLongExtra(SCHEDULE_DATE, System.currentTimeMillis()))

        // Apply dynamic route color
        val routeColor = stop.backColor
        val palette = RouteColorPalette.of(this, routeColor)

        // Window + navigation bar background follow the route color.
        window.decorView.setBackgroundColor(palette.surfaceContainer)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.navigationBarColor = palette.surfaceContainer
        }

        // Divider between header and contentFrame
        findViewById<MaterialDivider>(R.id.divider).setDividerColor(palette.outlineVariant)

        val header = findViewById<ViewGroup>(R.id.header)
        // Header title and subtitle
        headerTitle = header.findViewById(R.id.headerTitle)
        headerTitle.text = stop.name
        headerTitle.setTextColor(palette.textPrimaryColor)

        headerSubtitle = header.findViewById(R.id.headerSubtitle)
        headerSubtitle.setTextColor(palette.textSecondaryColor)

        // Route view with dynamic color
        val routeView = header.findViewById<RouteView>(R.id.itemRoute)
        routeView.setRoute(routeColor, stop.routeLetter, stop.routeDecoration)

        // On recreation the fragment manager restores the tagged fragment, so a new one is added
        // only on first creation and never stacked over the restored copy.
        if (supportFragmentManager.findFragmentByTag(SCHEDULES_FRAGMENT) == null) {
            val fragment = SchedulesFragment.create(stop, date)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.contentFrame, fragment, SCHEDULES_FRAGMENT)
                .commit()
        }

        FirebaseEvents.logSchedulesView(stop)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // The lookup uses the stop and date set in onCreate; a null direction makes the !! throw
        // inside the block, so only a found direction reaches onSuccess and fills the subtitle.
        execute(
            block = {
                val directionsDatabaseGateway = DirectionsDatabaseGateway()
                directionsDatabaseGateway.getDirection(date, stop.routeId, stop.directionCode)!!
            },
            onSuccess = { direction: Direction ->
                headerSubtitle.text = FormatUtils.formatDirection(direction.name)
            },
            onError = {
                Timber.e(it, "direction")
            }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation simply closes this screen; the item is still handed to the base class
            // afterwards.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val STOP_EXTRA = "SchedulesActivity.STOP"
        private const val SCHEDULE_DATE = "SchedulesActivity.DATE"
        private const val SCHEDULES_FRAGMENT = "SchedulesFragment"

        /**
         * The date is stored as its getTime value because onCreate reads it back with
         * getLongExtra.
         */
        fun create(context: Context, stop: Stop, date: Date): Intent {
            return Intent(context, SchedulesActivity::class.java)
                .putExtra(STOP_EXTRA, stop)
                .putExtra(SCHEDULE_DATE, date.time)
        }
    }

}
