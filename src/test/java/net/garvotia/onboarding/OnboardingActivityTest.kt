/*
 * Starts OnboardingActivity and checks that it opens on page 0 with the Next label. A click on
 * Next must then move the ViewPager to page 1 once the main looper has run.
 */
package net.garvotia.onboarding

import android.widget.Button
import androidx.viewpager.widget.ViewPager
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.onboarding.ui.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** The first-run pages: welcome with sign-in, then location (and notifications when not yet allowed). */
@RunWith(HostRunner::class)
class OnboardingActivityTest {

    @Test
    fun showsTheWelcomePageAndPagesOnWithNext() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val next = activity.findViewById<Button>(R.id.actionNext)
        assertEquals(0, pager.currentItem)
        assertEquals(activity.getString(R.string.ui_onboarding_next), next.text.toString())

        next.performClick()
        // Runs anything the click queued on the main looper before currentItem is read.
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)
    }
}
