/*
 * Hosts NotificationTimeSlotsFragment in activity_base with the up arrow enabled. A display event
 * is logged through FirebaseEvents on every onCreate, recreations included, while the tag check
 * keeps the restored fragment instead of adding a duplicate.
 */
package net.garvotia.settings.ui

import android.os.Bundle
import net.garvotia.R
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.ui.BaseActivity

class NotificationTimeSlotsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseEvents.logNotificationTimeSlotDisplay()

        setContentView(R.layout.activity_base)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (supportFragmentManager.findFragmentByTag("NotificationTimeSlotsFragment") == null) {
            val fragment = NotificationTimeSlotsFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContentFrame, fragment, "NotificationTimeSlotsFragment")
                .commit()
        }
    }

    companion object
}
