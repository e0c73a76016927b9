/*
 * Opens DonationsActivity and gives the billing connection time to answer. It then checks the
 * coffee donation view: the view stays disabled, and its subtitle holds some text but no euro
 * price.
 */
package net.garvotia.donations

import android.widget.TextView
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.donations.ui.DonationView
import net.garvotia.donations.ui.DonationsActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Play billing's stand-in answers unpaid: the products show but none can be bought. */
@RunWith(HostRunner::class)
class DonationsActivityTest {

    @Test
    fun productsShowButNoPurchaseCanStart() {
        val activity = Robolectric.buildActivity(DonationsActivity::class.java).setup().get()
        // Fifty rounds of draining the main looper and sleeping 20 ms, about one second in all,
        // let answers from other threads be posted and handled.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val coffee = activity.findViewById<DonationView>(R.id.donate_coffee)
        assertFalse(coffee.isEnabled)
        val subtitle = coffee.findViewById<TextView>(android.R.id.text2).text.toString()
        assertTrue(subtitle, subtitle.isNotEmpty() && !subtitle.contains("€"))
    }
}
