package net.garvotia.routes.ui

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import net.garvotia.R
import net.garvotia.alerts.ui.dashboard.BookmarkedDashboardTrafficFragment
import net.garvotia.alerts.ui.dashboard.DashboardTrafficFragment
import net.garvotia.alerts.ui.post.TrafficPostActivity
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.ui.FloatingActionButtonFragment

/**
 * Traffic tab of the main screen (the role of the old TrafficsSectionController): the alerts of
 * every line and of the bookmarked lines in two pages, a button to post a report and a snackbar
 * while alert notifications are snoozed.
 */
class TrafficFragment : Fragment(), FloatingActionButtonFragment {

    /**
     * The order must match getItem: position 0 is all routes and any other position is bookmarked.
     * The page count comes from this array.
     */
    private val titles = intArrayOf(R.string.ui_tag_allRoutes, R.string.ui_traffic_bookmarked)
    private var snoozeSnackBar: Snackbar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_traffic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        // childFragmentManager keeps the pages nested in this fragment. With this behavior, only
        // the visible page reaches the resumed state.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = titles.size

            override fun getItem(position: Int): Fragment =
                if (position == 0) DashboardTrafficFragment() else BookmarkedDashboardTrafficFragment()

            override fun getPageTitle(position: Int): CharSequence = getString(titles[position])
        }
        // The tabs take their labels from getPageTitle.
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so an expired snooze clears its snackbar.
        checkSnooze()
    }

    override fun onDestroyView() {
        // Dismissed so an indefinite snackbar does not outlive the view.
        snoozeSnackBar?.dismiss()
        snoozeSnackBar = null
        super.onDestroyView()
    }

    override fun setFab(fab: FloatingActionButton) {
        fab.setImageResource(R.drawable.ic_action_chat)
        fab.setOnClickListener {
            startActivity(Intent(requireContext(), TrafficPostActivity::class.java))
        }
    }

    private fun checkSnooze() {
        // The snooze time is read afresh on each check, so changes made elsewhere show up on the
        // next resume.
        val stateHelper = StateHelper(requireContext())
        val snoozeDate = stateHelper.getTrafficSnoozeDate()

        // A snooze time in the past or absent counts as inactive.
        if (snoozeDate > System.currentTimeMillis()) {
            // With the preposition flag set, the time reads as a phrase relative to now.
            val snoozeOnText = DateUtils.getRelativeTimeSpanString(requireContext(), snoozeDate, true)
            val text = getString(R.string.ui_traffic_notification_snooze_until, snoozeOnText)
            // An existing snackbar is reused with updated text instead of stacking a new one.
            val snackbar = snoozeSnackBar?.setText(text)
                ?: Snackbar.make(requireView(), text, Snackbar.LENGTH_INDEFINITE)
            // The listener is set again on each check, replacing the one on a reused snackbar.
            snackbar.setAction(R.string.ui_traffic_notification_reactivate) {
                // Reactivating clears the stored snooze time, so later resumes show no snackbar.
                stateHelper.removeTrafficSnoozeDate()
                // Snackbar dismisses itself when its action is clicked. Clearing the field makes
                // the next active snooze create a new one.
                snoozeSnackBar = null
            }
            snoozeSnackBar = snackbar
            snackbar.show()
        } else {
            snoozeSnackBar?.dismiss()
            snoozeSnackBar = null
        }
    }
}
