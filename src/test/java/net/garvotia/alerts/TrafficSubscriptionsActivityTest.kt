/*
 * Builds TrafficSubscriptionsActivity, recreates it and requires its fragment manager to hold
 * exactly one TrafficSubscriptionsFragment.
 */
package net.garvotia.alerts

import net.garvotia.HostRunner
import net.garvotia.alerts.ui.notification.TrafficSubscriptionsActivity
import net.garvotia.settings.ui.TrafficSubscriptionsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(HostRunner::class)
class TrafficSubscriptionsActivityTest {

    /** Settings open the followed-lines screen; a recreation keeps one copy of its fragment. */
    @Test
    fun subscriptionsScreenHostsOneFragment() {
        val controller = Robolectric.buildActivity(TrafficSubscriptionsActivity::class.java).setup()
        // Recreation restores the saved fragment; adding another on every creation would yield two
        // entries and fail the list comparison.
        controller.recreate()
        val fragments = controller.get().supportFragmentManager.fragments
        assertEquals(listOf(TrafficSubscriptionsFragment::class.java), fragments.map { it.javaClass })
    }
}
