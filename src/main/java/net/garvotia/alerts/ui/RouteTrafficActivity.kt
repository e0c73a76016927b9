/*
 * Screen for one route's traffic. create builds the launch intent with a route code and a
 * direction code. onCreate loads the route by its code from the routes database and adds the
 * traffic fragment to the blank layout once.
 */
package net.garvotia.alerts.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import net.garvotia.R
import net.garvotia.core.ui.BaseActivity
import net.garvotia.routes.data.database.RoutesDatabaseGateway

/**
 * Traffic of one line, opened from an itinerary; hosts the old RouteTrafficFragment.
 */
class RouteTrafficActivity : BaseActivity() {

    companion object {
        private const val EXTRA_ROUTE_CODE = "RouteTrafficActivity.ROUTE_CODE"
        private const val EXTRA_DIRECTION_CODE = "RouteTrafficActivity.DIRECTION_CODE"
        private const val FRAGMENT_TAG = "RouteTrafficFragment"

        /**
         * Both codes travel as string extras, but only the route code is read back in onCreate.
         */
        fun create(context: Context, routeCode: String, directionCode: String): Intent {
            return Intent(context, RouteTrafficActivity::class.java)
                .putExtra(EXTRA_ROUTE_CODE, routeCode)
                .putExtra(EXTRA_DIRECTION_CODE, directionCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blank)

        // Looked up on every creation, recreation included, even when the fragment is restored and
        // the route goes unused.
        val route = RoutesDatabaseGateway().getRoute(intent.getStringExtra(EXTRA_ROUTE_CODE))
        // On recreation the fragment manager restores the fragment itself.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            // The tag is what lets the check above find this fragment after recreation.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContentFrame, RouteTrafficFragment.create(route), FRAGMENT_TAG)
                .commit()
        }
    }
}
