/*
 * Shows the community leaderboard: a header with the user's name and avatar, and a list of ranked
 * rows fetched through LeaderboardCloudGateway for a monthly or all-time timeline chosen with
 * chips. Every refresh goes through load, which passes the gateway call to execute along with
 * success, error and completion callbacks that bind the user, bind the rows or show an error
 * snackbar. A bit set records which timelines have loaded since the last invalidation, so
 * switching chips can skip forced revalidation. Pull-to-refresh, account-change broadcasts and an
 * OK result from the edit dialog clear that record. The receiver is registered in onViewCreated
 * and unregistered in onDestroyView.
 */
package net.garvotia.community.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import java.util.BitSet

import net.garvotia.R
import net.garvotia.community.data.cloud.LeaderboardCloudGateway
import net.garvotia.community.data.model.LeaderboardRow
import net.garvotia.community.data.model.LeaderboardUser
import net.garvotia.core.domain.bind
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.ui.ShadowLoadingDrawable

import timber.log.Timber

class CommunityFragment : Fragment(R.layout.fragment_community) {

    companion object

    /**
     * Created in onCreate, so it exists before any view callback calls load.
     */
    private lateinit var leaderboardCloudGateway: LeaderboardCloudGateway

    private val userAvatar by bind<AvatarView>(R.id.userAvatar)
    private val appBarLayout by bind<AppBarLayout>(R.id.appBarLayout)
    private val userName by bind<TextView>(R.id.userName)
    private val editButton by bind<Button>(android.R.id.button1)
    private val recyclerView by bind<RecyclerView>(android.R.id.list)
    private val swipeRefreshLayout by bind<SwipeRefreshLayout>(R.id.swipe_container)
    private val timelineGroup by bind<ChipGroup>(R.id.leaderboard_timeline)
    /**
     * Kept so that a later error or a successful load can dismiss the previous indefinite
     * snackbar.
     */
    private var errorSnackbar: Snackbar? = null
    private lateinit var leaderboardAdapter: LeaderboardAdapter
    /**
     * Timeline whose data should be on screen; load captures it when a request starts and compares
     * it again when the result arrives.
     */
    private var timeline: LeaderboardCloudGateway.Timeline = LeaderboardCloudGateway.Timeline.MONTHLY

    // Bits set for timelines already loaded since the last invalidation
    private val timelineCacheInvalidate = BitSet(2)
    /**
     * Last user bound by bindMe, handed to the edit dialog; null when the response carried no
     * user.
     */
    private var me: LeaderboardUser? = null

    /**
     * Account-change broadcasts this screen reacts to while its view exists.
     */
    private val intentFilterActions = IntentFilter().apply {
        addAction("AccountManager.ACTION_USER_CHANGE_START")
        addAction("AccountManager.ACTION_USER_CHANGE_CANCELED")
        addAction("AccountManager.ACTION_USER_CHANGE_FAILURE")
        addAction("AccountManager.ACTION_USER_CHANGE_SUCCESS")
    }
    private val intentReceiverActions = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("onReceive ${intent.action} : ${intent.extras}")
            // START only shows the spinner; every end state, cancel and failure included, reloads
            // with the cache record cleared.
            when (intent.action) {
                "AccountManager.ACTION_USER_CHANGE_START" -> swipeRefreshLayout.isRefreshing = true
                "AccountManager.ACTION_USER_CHANGE_CANCELED",
                "AccountManager.ACTION_USER_CHANGE_FAILURE",
                "AccountManager.ACTION_USER_CHANGE_SUCCESS" -> {
                    load(invalidate = true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("onCreate")
        setHasOptionsMenu(true)

        val context = requireContext()
        leaderboardCloudGateway = LeaderboardCloudGateway(context)
        leaderboardAdapter = LeaderboardAdapter(context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_community, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The info item shows an about dialog, but the method still returns whatever super
        // returns.
        if (item.itemId == R.id.menuInfo) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_community_leaderboard)
                .setMessage(R.string.ui_community_leaderboard_about_text)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .show()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Timber.i("onViewCreated")

        swipeRefreshLayout.setColorSchemeResources(R.color.acapulco, R.color.acapulco_dark)
        swipeRefreshLayout.setOnRefreshListener {
            load(invalidate = true)
        }

        editButton.setOnClickListener {
            // The tag lookup keeps a second dialog from opening on a quick double tap.
            if (parentFragmentManager.findFragmentByTag("LeaderboardUserDialogFragment") == null) {
                val dialogFragment = LeaderboardUserDialogFragment.create(me).apply {
                    // Request code 1 is the one onActivityResult checks before reloading on
                    // RESULT_OK.
                    setTargetFragment(this@CommunityFragment, 1)
                }
                dialogFragment.show(parentFragmentManager, "LeaderboardUserDialogFragment")
            }
        }

        val headerSpacing = requireContext().resources.getDimensionPixelSize(R.dimen.leaderboard_header_spacing)
        recyclerView.adapter = leaderboardAdapter
        recyclerView.addItemDecoration(LeaderboardItemDecoration(requireContext(), headerSpacing))
        // View.setOnScrollChangeListener exists only from API 23; the app bar is lifted whenever
        // the list can still scroll up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setOnScrollChangeListener { _, _, _, _, _ ->
                appBarLayout.isLifted = recyclerView.canScrollVertically(-1)
            }
        }

        timelineGroup.setOnCheckedStateChangeListener { _, checkedId ->
            val newTimeline = when (checkedId.first()) {
                R.id.leaderboard_timeline_monthly -> LeaderboardCloudGateway.Timeline.MONTHLY
                else -> LeaderboardCloudGateway.Timeline.ALL_TIME
            }
            // Switching does not invalidate, so a timeline already loaded since the last refresh
            // is fetched without forcing revalidation.
            onTimelineChanged(newTimeline)
        }

        // Header views stay in the loading state until bindMe calls setLoaded on them.
        ShadowLoadingDrawable.setLoading(userAvatar)
        ShadowLoadingDrawable.setLoading(userName)
        load(invalidate = true)

        requireActivity().registerLocalReceiver(intentReceiverActions, intentFilterActions)
    }

    private fun onTimelineChanged(newTimeline: LeaderboardCloudGateway.Timeline) {
        Timber.i("onTimelineChanged $newTimeline")
        timeline = newTimeline
        load(invalidate = false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            load(invalidate = true)
        }
    }

    /**
     * Disables editing, shows the spinner and fetches the current timeline; invalidate first
     * clears the record of loaded timelines.
     */
    private fun load(invalidate: Boolean = false) {
        editButton.isEnabled = false
        swipeRefreshLayout.isRefreshing = true

        if (invalidate) {
            timelineCacheInvalidate.clear()
        }
        val loadTimeline = timeline
        // Example: after a refresh all bits are clear, so loading MONTHLY passes true; once that
        // succeeds its bit is set, and switching back to MONTHLY later passes false.
        val mustRevalidate = !timelineCacheInvalidate[loadTimeline.ordinal]
        // If the chip changed while the request ran, the success callback drops the result without
        // binding it or marking its bit.
        execute(
            { leaderboardCloudGateway.get(loadTimeline, mustRevalidate)!! },
            { leaderboard ->
                if (loadTimeline != timeline) return@execute
                errorSnackbar?.dismiss()
                bindMe(leaderboard.me)
                bindRows(leaderboard.rows, leaderboard.me)
                // Set only after a successful bind, so a failed timeline is revalidated on the
                // next load.
                timelineCacheInvalidate[loadTimeline.ordinal] = true
            },
            { error ->
                bindError(error)
            },
            {
                // The completion callback is not gated by the timeline check, so the spinner is
                // cleared even when a result is dropped.
                swipeRefreshLayout.isRefreshing = false
            }
        )
    }

    private fun bindError(error: Throwable) {
        Timber.e(error, "bindError ${error.message}")
        val message = ErrorUtils.getNetworkErrorMessage(error)

        errorSnackbar?.dismiss()
        // Retry reloads the current timeline without clearing the loaded-timelines record.
        errorSnackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ui_refresh) {
            load(invalidate = false)
            errorSnackbar?.dismiss()
            errorSnackbar = null
        }
        errorSnackbar?.show()
    }

    private fun bindMe(me: LeaderboardUser?) {
        Timber.i("bindMe $me")
        this.me = me
        // A missing user or name shows the anonymous label, and a missing user gives avatar 0.
        me?.name?.let {
            userName.text = it
        } ?: userName.setText(R.string.ui_donate_anonymous)
        userAvatar.setAvatar(me?.avatar ?: 0)

        // Re-enables the edit button that load disabled; this happens only on success, so after an
        // error the button stays disabled.
        editButton.isEnabled = true
        ShadowLoadingDrawable.setLoaded(userAvatar)
        ShadowLoadingDrawable.setLoaded(userName)
    }

    private fun bindRows(rows: List<LeaderboardRow>, me: LeaderboardUser?) {
        Timber.i("bindRows $rows")
        leaderboardAdapter.setLeaderboardDisplays(rows)
        // If the user is not among the returned rows, a row built from the user is appended
        // through addMe.
        val hasMeInRows = rows.firstOrNull { it.me == true } != null
        me?.let {
            if (!hasMeInRows) {
                leaderboardAdapter.addMe(me.asLeaderboardRow())
            }
        }
        leaderboardAdapter.notifyDataSetChanged()
        // Posted so the scroll runs after the adapter change has been laid out.
        recyclerView.post {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    override fun onDestroyView() {
        Timber.i("onDestroyView")
        errorSnackbar?.dismiss()
        // Pairs with the registration in onViewCreated, so a recreated view does not leave an
        // extra receiver behind.
        requireContext().unregisterLocalReceiver(intentReceiverActions)
        super.onDestroyView()
    }
}
