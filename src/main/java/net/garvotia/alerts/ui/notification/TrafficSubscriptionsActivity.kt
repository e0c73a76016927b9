/*
 * Hosts TrafficSubscriptionsFragment inside a blank layout.
 */
package net.garvotia.alerts.ui.notification

import android.os.Bundle
import net.garvotia.R
import net.garvotia.core.ui.BaseActivity
import net.garvotia.settings.ui.TrafficSubscriptionsFragment

class TrafficSubscriptionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blank)
        val fragmentName = "TrafficSubscriptionsFragment"
        // The tag lookup skips adding the fragment on recreation, when the fragment manager has
        // already restored it, so a second copy is not stacked on top.
        if (supportFragmentManager.findFragmentByTag(fragmentName) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContentFrame, TrafficSubscriptionsFragment(), fragmentName)
                .commit()
        }
    }

    companion object
}
