/*
 * An activity with no content of its own that hosts TrafficPostBottomSheetDialogFragment. The two
 * create factories put either a stop, or a route and a direction, into the intent. onCreate reads
 * all three extras, passes them on, and any missing one reads back as null. The activity finishes
 * when a dialog reporting to it is dismissed.
 */
package net.garvotia.alerts.ui.post

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import net.garvotia.core.ui.BaseActivity
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.Stop

class TrafficPostActivity : BaseActivity(), DialogInterface.OnDismissListener {

    companion object {
        private const val EXTRA_STOP = "TrafficPostActivity.EXTRA_STOP"
        private const val EXTRA_ROUTE = "TrafficPostActivity.EXTRA_ROUTE"
        private const val EXTRA_DIRECTION = "TrafficPostActivity.EXTRA_DIRECTION"

        @JvmStatic
        fun create(context: Context, stop: Stop): Intent {
            val intent = Intent(context, TrafficPostActivity::class.java)
            intent.putExtra(EXTRA_STOP, stop)
            return intent
        }

        @JvmStatic
        fun create(context: Context, route: Route, direction: Direction): Intent {
            val intent = Intent(context, TrafficPostActivity::class.java)
            intent.putExtra(EXTRA_ROUTE, route)
            intent.putExtra(EXTRA_DIRECTION, direction)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val route: Route? = intent.getParcelableExtra(EXTRA_ROUTE)
        val direction: Direction? = intent.getParcelableExtra(EXTRA_DIRECTION)
        val stop: Stop? = intent.getParcelableExtra(EXTRA_STOP)

        // On recreation the fragment manager restores the sheet under this tag, so looking it up
        // first keeps a second copy from being shown.
        if (supportFragmentManager.findFragmentByTag("TrafficPostBottomSheetDialogFragment") == null) {
            TrafficPostBottomSheetDialogFragment.create(route, direction, stop)
                .show(supportFragmentManager, "TrafficPostBottomSheetDialogFragment")
        }
    }

    /**
     * With nothing else on screen, closing the dialog ends the activity.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        finish()
    }
}
