/*
 * A settings screen that lists routes from the routes database and lets the user choose which ones
 * get traffic notifications, or switch to automatic subscription based on bookmarked stops. The
 * route cursor is fetched through execute and handed to RouteNotificationAdapter, after which the
 * choices saved in PrefUtils are applied, falling back to routes of bookmarked stops when nothing
 * is saved. The auto-subscription flag, read in onCreate and updated by the switch, ignores list
 * taps and disables the adapter and the check menu items while it is on. Checked routes are
 * written back in onStop, and the adapter's cursor is closed whenever it is swapped out and in
 * onDestroy.
 */
package net.garvotia.settings.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.AppBarLayout

import net.garvotia.R
import net.garvotia.alerts.ui.notification.RouteNotificationAdapter
import net.garvotia.bookmarks.data.database.StopBookmarksDatabaseGateway
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.navigateUp
import net.garvotia.core.ui.ListFragment
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.settings.data.PrefUtils

import timber.log.Timber

class TrafficSubscriptionsFragment : ListFragment() {

    private lateinit var routesDatabaseGateway: RoutesDatabaseGateway
    private lateinit var autoSubscriptionSwitch: SwitchCompat

    private lateinit var adapter: RouteNotificationAdapter
    /**
     * The default is replaced by the stored preference in onCreate, before any view reads it.
     */
    private var isAutoSubscriptionEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        super.onCreate(savedInstanceState)
        // Fields, including the adapter and its cursor, survive configuration changes, which is
        // why onActivityCreated checks whether an adapter already exists.
        retainInstance = true
        setHasOptionsMenu(true)

        routesDatabaseGateway = RoutesDatabaseGateway()
        isAutoSubscriptionEnabled = PrefUtils.isTrafficAutoSubscriptionEnabled(requireContext())
        FirebaseEvents.logContentView("TrafficSubscriptions")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Timber.d("onActivityCreated")
        super.onActivityCreated(savedInstanceState)

        // A retained adapter from the previous activity still holds a cursor, so that cursor is
        // closed before a new adapter without a cursor replaces it.
        if (::adapter.isInitialized) {
            adapter.swapCursor(null)?.close()
        }
        adapter = RouteNotificationAdapter(requireContext(), null)
        adapter.setEnabled(!isAutoSubscriptionEnabled)
        listAdapter = adapter
        setListShownNoAnimation(true)

        // The load path restores saved choices in its success callback, so both branches end in
        // setCheckedRoutes.
        if (adapter.isEmpty) {
            load()
        } else {
            setCheckedRoutes()
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        Timber.d("onListItemClick")
        super.onListItemClick(l, v, position, id)

        // While auto-subscription is on, the checked set comes from bookmarks, so taps must not
        // change it.
        if (isAutoSubscriptionEnabled) {
            return
        }
        adapter.toggleCheckedItem(position)
    }

    override fun onStop() {
        Timber.d("onStop")
        // Choices are persisted once per stop rather than on each toggle, so this is where user
        // edits reach the preferences.
        saveCheckedRoutes()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_alerts_notifications, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val menuCheckAll = menu.findItem(R.id.menuCheckAll)
        val menuUncheckAll = menu.findItem(R.id.menuUncheckAll)
        val menuCheckRouteWithFavorites = menu.findItem(R.id.menuCheckRoutesWithFavorites)

        // These run again after invalidateOptionMenu in the switch listener, keeping the three
        // items in step with the flag.
        menuCheckAll.isEnabled = !isAutoSubscriptionEnabled
        menuUncheckAll.isEnabled = !isAutoSubscriptionEnabled
        menuCheckRouteWithFavorites.isEnabled = !isAutoSubscriptionEnabled
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuCheckAll -> {
                adapter.checkAll()
                true
            }
            R.id.menuCheckRoutesWithFavorites -> {
                checkRouteWithFavorites()
                true
            }
            R.id.menuUncheckAll -> {
                adapter.uncheckAll()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        Timber.d("onDestroy")

        // Swapping in null hands back the adapter's cursor so it can be closed here.
        val cursor = adapter.swapCursor(null)
        cursor?.close()
        super.onDestroy()
    }

    private fun load() {
        Timber.d("load")
        // Each callback swaps a cursor into the adapter and closes the old one; on error the list
        // is left with no cursor instead of a stale one.
        execute(
            block = {
                return@execute routesDatabaseGateway.getCursor()
            },
            onSuccess = { cursor ->
                val oldCursor = adapter.swapCursor(cursor)
                oldCursor?.close()
                setListShownNoAnimation(true)

                // re-set saved choices
                setCheckedRoutes()
            },
            onError = { throwable ->
                Timber.e(throwable, "load")
                val cursor = adapter.swapCursor(null)
                cursor?.close()
                setListShownNoAnimation(true)
            }
        )
    }

    /**
     * Only null falls back to bookmarked routes; an empty saved set goes to the adapter as it is.
     */
    private fun setCheckedRoutes() {
        val checkedRoutes = loadCheckedRoutes()
        if (checkedRoutes == null) {
            checkRouteWithFavorites()
        } else {
            adapter.setCheckedRouteCodes(checkedRoutes)
        }
    }

    private fun saveCheckedRoutes() {
        Timber.d("saveCheckedRoutes")
        // Without this guard, stopping before the cursor loads would overwrite the saved routes
        // with an empty set.
        if (adapter.isEmpty) {
            return
        }
        val checkedRoutes = adapter.getCheckedRouteCodes()

        PrefUtils.setTrafficNotificationsRoutes(requireContext(), checkedRoutes)
    }

    private fun loadCheckedRoutes(): Set<String>? {
        Timber.d("loadCheckedRoutes")
        return PrefUtils.getTrafficNotificationsRoutes(requireContext())
    }

    private fun checkRouteWithFavorites() {
        Timber.d("checkRouteWithFavorites")
        // Errors are only logged, so a failed lookup leaves the current checks unchanged.
        execute(
                block = {
                    StopBookmarksDatabaseGateway().getBookmarksRouteCodes()
                },
                onSuccess = { routeCodes ->
                    adapter.setCheckedRouteCodes(routeCodes)
                },
                onError = { throwable ->
                    Timber.e(throwable, "checkRouteWithFavorites")
                }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_traffic_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.ui_settings_notifications_traffics_subscriptions_title)
        toolbar.setNavigationOnClickListener {
            navigateUp()
        }

        // The initial state is set before the listener is attached, so restoring it does not write
        // the preference or trigger a bookmark lookup.
        autoSubscriptionSwitch = view.findViewById(android.R.id.checkbox)
        autoSubscriptionSwitch.isChecked = isAutoSubscriptionEnabled
        autoSubscriptionSwitch.setOnCheckedChangeListener { _, isChecked ->
            PrefUtils.setTrafficAutoSubscriptionEnabled(requireContext(), isChecked)
            isAutoSubscriptionEnabled = isChecked
            adapter.setEnabled(!isChecked)

            if (isChecked) {
                checkRouteWithFavorites()
            }
            invalidateOptionMenu()
        }

        // View.setOnScrollChangeListener needs API 23; below that the app bar is never lifted by
        // scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val appBarLayout = view.findViewById<AppBarLayout>(R.id.appBarLayout)
            listView.setOnScrollChangeListener { _, _, _, _, _ ->
                appBarLayout.isLifted = listView.canScrollVertically(-1)
            }
        }
    }
}
