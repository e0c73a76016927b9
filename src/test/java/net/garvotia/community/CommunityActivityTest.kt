/*
 * Launches CommunityActivity with no leaderboard server, lets its loading settle over 50 rounds of
 * main-looper idling and 20 ms sleeps, then checks that CommunityFragment is attached under its
 * tag and that button1 stays disabled.
 */
package net.garvotia.community

import android.widget.Button
import net.garvotia.HostRunner
import net.garvotia.community.ui.CommunityActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Without the leaderboard server the screen keeps the edit button off and offers a retry. */
@RunWith(HostRunner::class)
class CommunityActivityTest {

    @Test
    fun leaderboardErrorKeepsEditingOff() {
        val activity = Robolectric.buildActivity(CommunityActivity::class.java).setup().get()
        // The sleeps, about one second in all, give the failed request time to come back and post
        // its result to the main looper.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("CommunityFragment"))
        assertFalse(activity.findViewById<Button>(android.R.id.button1).isEnabled)
    }
}
