/*
 * Opens OnboardingFeedbackActivity with the database open and lets pending work settle. The screen
 * must then have moved to the feedback step: the action toolbar is visible, the next button shows
 * the live-traffic action label, and a fragment tagged FeedbackOnboardingFragment is attached.
 */
package net.garvotia.feedbacks

import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.feedbacks.ui.OnboardingFeedbackActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** When the versions can't be checked, the feedback step follows at once. */
@RunWith(HostRunner::class)
class OnboardingFeedbackActivityTest {

    /**
     * Closes the gateway the test opened, so the next test starts without it open.
     */
    @After
    fun tearDown() = AbstractDatabaseGateway.close()

    @Test
    fun versionCheckFailureGoesOnToTheFeedbackStep() {
        AbstractDatabaseGateway.open(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(OnboardingFeedbackActivity::class.java).setup().get()
        // About one second of alternating looper draining and sleeping lets the version check come
        // back before the assertions run.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.actionToolbar).visibility)
        assertEquals(activity.getString(R.string.ui_onboarding_traffic_live_action),
            activity.findViewById<TextView>(R.id.actionNext).text.toString())
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("FeedbackOnboardingFragment"))
    }
}
