/*
 * Shows the stops of one equipment (a station): it loads them from the local database, sorts them
 * by name or by distance, groups them into clusters for the host activity, and shows each stop's
 * next departure, plus realtime departures when that preference is on. Data flows from loadStops
 * to bindStops, then to addStopClusterToMap and the schedule loads, and every result ends up in
 * stopsAdapter. Time broadcasts, onResume and location updates start the schedule reloads or
 * re-sorts again. All background loads share loaderCount, which drives the progress bar. The sort
 * choice is saved in onStop and restored in onCreate.
 */
package net.garvotia.stations.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import net.garvotia.R
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.StateHelper
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.ui.DividerItemDecoration
import net.garvotia.core.ui.ErrorView
import net.garvotia.core.ui.MapViewBaseFragment
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.schedules.data.cloud.SchedulesCloudGateway
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.settings.data.PrefUtils
import net.garvotia.stations.data.model.StopCluster
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.domain.StopDistanceComparator
import net.garvotia.stops.domain.StopRowComparator
import net.garvotia.stops.ui.StopActivity

import timber.log.Timber

/**
 * Fragment built through create(), which supplies the equipment argument that onCreate reads back.
 */
class StationFragment : MapViewBaseFragment() {

    /**
     * Implemented by the host activity, which is reached by a safe cast; if the activity does not
     * implement it, cluster results and taps are dropped.
     */
    interface Callback {
        fun onClustersReady(clusters: List<StopCluster>)
        fun onClusterTap(cluster: StopCluster)
    }

    /**
     * Read from the arguments in onCreate; when it is null, loadStops returns without loading
     * anything.
     */
    private var equipment: Equipment? = null

    /**
     * Sorted stops currently shown; null until the first load completes. While it is null or
     * empty, time broadcasts and onResume skip the schedule reloads.
     */
    private var stops: List<Stop>? = null
    /**
     * Clusters built from the sorted stops in addStopClusterToMap; findCluster needs this to be
     * set.
     */
    private var stopClusters: List<StopCluster>? = null
    /**
     * Assigned only in onCreate, so a preference change takes effect only in a new fragment
     * instance.
     */
    private var useRealtimeSchedules: Boolean = false;
    /**
     * Its concrete type carries the sort mode: StopDistanceComparator means distance. That check
     * decides the saved sort type, the checked menu item and whether location updates re-sort.
     */
    private var stopComparator: Comparator<Stop> = StopRowComparator()
    /**
     * Number of background loads still running; the progress bar stays visible while it is above
     * zero.
     */
    private val loaderCount = AtomicInteger()

    private lateinit var progressView: LinearProgressIndicator
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: ErrorView
    private lateinit var stopsAdapter: StopRecyclerAdapter

    private lateinit var intentFilter: IntentFilter
    private lateinit var locationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var stateHelper: StateHelper

    /**
     * Registered on the main looper in onResume and removed in onPause; only the last location of
     * each batch is used.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            Timber.v("onLocationResult $locationResult")
            locationResult.lastLocation?.let { location ->
                onLocationChanged(location)
            }
        }
    }

    /**
     * Refreshes departures on each minute tick and on time or timezone changes; active only
     * between onStart and onStop.
     */
    private val intentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stops?.takeIf { it.isNotEmpty() }?.also {
                loadSchedules(it)
                if (useRealtimeSchedules) {
                    loadRealtimeSchedules()
                }
            }
        }
    }

    private val onItemClickListener = object : StopRecyclerAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val item = stopsAdapter.getItem(position)
            this@StationFragment.requireContext()
                .let { context -> StopActivity.create(context, item) }
                .also(::startActivity)
        }

        // Maps the tapped row's stop back to its cluster and forwards that cluster to the host
        // activity.
        override fun onClusterClick(view: View, position: Int) {
            val item = stopsAdapter.getItem(position)
            val cluster = findCluster(item)
            if (cluster != null) {
                focusCluster(cluster)
            }
        }
    }

    /**
     * Linear search that returns the first cluster whose stops contain the given stop, or null. It
     * must run after addStopClusterToMap has set stopClusters, otherwise the !! throws.
     */
    private fun findCluster(stop: Stop): StopCluster? {
        for (cluster in stopClusters!!) {
            if (cluster.stops.contains(stop)) {
                return cluster
            }
        }
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        stateHelper = StateHelper(requireContext())
        locationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // Balanced-power updates at most every 10 seconds, and only after the device has moved at
        // least 10 metres.
        locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setFastestInterval(TimeUnit.SECONDS.toMillis(10))
            .setInterval(TimeUnit.SECONDS.toMillis(10))
            .setSmallestDisplacement(10f)
        equipment = requireArguments().getParcelable(EXTRA_EQUIPMENT)
        stopsAdapter = StopRecyclerAdapter(requireContext())
        stopsAdapter.setOnItemClickListener(onItemClickListener)
        // ACTION_TIME_TICK arrives once a minute, so the departure times shown stay current.
        intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
        }
        useRealtimeSchedules = PrefUtils.isRealtimeScheduleEnabled(requireContext());

        // A saved value of 1 restores distance sorting; any other value keeps the default name
        // sort. Because stops is still null here, this only sets the comparator, or asks for
        // location permission with request code 1.
        if (stateHelper.getSortType(key = this, defaultValue = 0) == 1) {
            sortByDistance()
        }

    }

    override fun onStart() {
        super.onStart()
        requireContext().registerLocalReceiver(intentReceiver, intentFilter)
    }

    override fun onResume() {
        super.onResume()
        Timber.i("onResume")
        // Departures may be stale after a pause, so they are reloaded whenever stops are already
        // known.
        stops?.takeIf { it.size > 0 }?.also {
            loadSchedules(it)
            if (useRealtimeSchedules) {
                loadRealtimeSchedules()
            }
        }

        // Updates start only if permission is already granted; permission is requested only from
        // sortByDistance.
        if (PermissionUtils.checkLocationPermission(requireActivity())) {
            locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    override fun onPause() {
        Timber.i("onPause")
        // The same permission check guards removal, matching the condition under which onResume
        // registered the callback.
        if (PermissionUtils.checkLocationPermission(requireActivity())) {
            locationClient.removeLocationUpdates(locationCallback)
        }
        super.onPause()
    }

    override fun onStop() {
        requireContext().unregisterLocalReceiver(intentReceiver)
        // Encodes the sort as 1 for distance and 0 otherwise, the values onCreate checks.
        val sortType = if (stopComparator is StopDistanceComparator) 1 else 0
        stateHelper.setSortType(key = this, sortType = sortType)
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_station, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_station, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Checks the menu item that matches the current comparator; setComparator invalidates the
        // menu so this runs again.
        val resId =
            if (stopComparator is StopDistanceComparator) R.id.menuSortDistance else R.id.menuSortName
        menu.findItem(resId)?.isChecked = true
    }

    /**
     * Both sort methods return true, so the item counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuSortName -> sortByName()
            R.id.menuSortDistance -> sortByDistance()
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val equipmentType = Equipment.Type.TYPE_STOP

        view.findViewById<TextView>(R.id.header).apply {
            text = equipment!!.name
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                equipmentType.iconContainedRes,
                0,
                0,
                0
            )
        }

        // These views must exist before loadStops runs, because its callbacks use emptyView and
        // progressView.
        progressView = ViewCompat.requireViewById(view, android.R.id.progress)
        emptyView = ViewCompat.requireViewById(view, android.R.id.empty)
        emptyView.setErrorMessage(
            getString(
                R.string.ui_stop_empty,
                getString(R.string.ui_datetime_today).lowercase(Locale.getDefault())
            )
        )
        recyclerView = ViewCompat.requireViewById<RecyclerView>(view, android.R.id.list).apply {
            addItemDecoration(DividerItemDecoration(requireContext()))
            layoutManager = LinearLayoutManager(requireContext())
            adapter = stopsAdapter
        }

        loadStops()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 matches requestNeededPermissions(this, 1) in sortByDistance. If permission is
        // granted, the distance sort is retried; if it is blocked, a dialog offers the app
        // settings; otherwise the current sort stays.
        when (requestCode) {
            1 -> {
                if (PermissionUtils.checkLocationPermission(requireContext())) {
                    sortByDistance()
                } else if (PermissionUtils.isLocationPermissionBlocked(requireActivity())) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.ui_permission_enable_dialog_title)
                        .setMessage(R.string.ui_permission_enable_dialog_message)
                        .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { _, _ ->
                            PermissionUtils.startApplicationDetailsSettings(requireActivity())
                        }
                        .setNegativeButton(R.string.ui_permission_enable_dialog_cancel, null)
                        .show()
                }
            }
        }
    }

    private fun onLocationChanged(location: Location) {
        Timber.v("onLocationChanged $location (stopComparator : $stopComparator)")
        // Re-sorts with the new position only while distance sorting is active.
        if (stopComparator is StopDistanceComparator) {
            sortByDistance()
        }
    }

    private fun focusCluster(cluster: StopCluster) {
        (activity as? Callback)?.onClusterTap(cluster)
    }

    /**
     * Charge les haltes sur lesquelles l'utilisateur peut monter/descendre.
     */
    private fun loadStops() {
        Timber.d("loadStops")
        // Without an equipment there is nothing to query.
        val equipment = equipment ?: return

        // Balanced by setLoading(false) in the last block passed to execute.
        setLoading(true)

        execute({
            StopsDatabaseGateway().getStopsByEquipment(equipment.id)
        }, { stops ->
            bindStops(stops)
        }, { error ->
            Timber.e(error, "loadStops")
            // A failed load shows the empty view, just as an empty result does.
            emptyView.visibility = View.VISIBLE
        }, {
            setLoading(false)
        })
    }

    private fun bindStops(stops: List<Stop>) {
        Timber.d("bindStops $stops stopComparator=$stopComparator")
        // The list is stored and shown in comparator order, and the clusters are built from that
        // same order.
        val sortedStops = stops.sortedWith(stopComparator)
        this.stops = sortedStops
        stopsAdapter.setStops(sortedStops)

        addStopClusterToMap(sortedStops)

        if (stops.isEmpty()) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
            loadSchedules(stops)
            if (useRealtimeSchedules) {
                loadRealtimeSchedules()
            }
        }
    }

    private fun addStopClusterToMap(stops: List<Stop>) {
        // Clusters are recomputed only here, when new stops arrive; a later re-sort does not
        // rebuild them.
        val stopClusters = StopCluster.cluster(stops)
        this.stopClusters = stopClusters
        stopsAdapter.setStopClusters(stopClusters)
        (activity as? Callback)?.onClustersReady(stopClusters);
    }

    /**
     * Charge les prochains départs pour la liste de haltes données.
     */
    private fun loadSchedules(stops: List<Stop>) {
        Timber.d("loadSchedules")
        setLoading(true)
        // Runs one query per stop for its single next departure from now; stops with none are
        // skipped. For example, three stops where one has no departure left give two schedules.
        execute({
            val schedulesDatabaseGateway = SchedulesDatabaseGateway()
            val now = Date()

            val schedules = mutableListOf<Schedule>()
            for (stop in stops) {
                val next =
                    schedulesDatabaseGateway.getNextSchedules(
                        date = now,
                        routeId = stop.routeId,
                        directionCode = stop.directionCode,
                        stopId = stop.stopId,
                        limit = 1
                    ).firstOrNull()
                if (next != null) {
                    schedules.add(next)
                }
            }
            schedules
        }, { schedules ->
            stopsAdapter.setSchedules(schedules)
            // Forces a full rebind so every row shows its new departure.
            stopsAdapter.notifyDataSetChanged()
            setLoading(false)
        }, { error ->
            Timber.e(error, "loadSchedules")
            CrashlyticsUtils.logException(error)
            // Both outcomes decrement the loader count, balancing setLoading(true) above.
            setLoading(false)
        })
    }

    /**
     * Charge les prochains départs temps réel pour le noeud/station donné.
     */
    private fun loadRealtimeSchedules() {
        Timber.d("loadRealtimeSchedules")
        setLoading(true)
        execute({
            // Fetches realtime departures for the whole equipment at once, not stop by stop.
            SchedulesCloudGateway().getRealTime(requireContext(), equipment!!)
        }, { realtimeSchedules ->
            stopsAdapter.setRealtimeSchedules(realtimeSchedules)
            setLoading(false)
        }, { error ->
            Timber.e("loadRealtimeSchedules")
            // On failure, realtime schedules set earlier are cleared from the adapter, and the
            // error message appears in a short snackbar anchored to the list.
            stopsAdapter.setRealtimeSchedules(null)
            setLoading(false)
            Snackbar.make(
                recyclerView,
                ErrorUtils.getRealtimeErrorMessage(requireContext(), error),
                BaseTransientBottomBar.LENGTH_SHORT
            )
                .show()
        })
    }

    /**
     * Permet d'afficher/cacher un [LinearProgressIndicator]. L'affichage/masquage se base sur un
     * compte de tâches en cours.
     *
     * @param loading true si une tâche a besoin d'afficher le [LinearProgressIndicator], false
     * sinon.
     */
    private fun setLoading(loading: Boolean) {
        // The counter returned decides visibility. For example, two loads raise it to 2, one
        // finishing leaves 1 with the bar still visible, and the second brings it to 0 and hides
        // the bar.
        val count = if (loading) loaderCount.incrementAndGet() else loaderCount.decrementAndGet()

        Timber.d("setLoading $count")
        if (count == 0 && progressView.visibility != View.GONE) {
            progressView.visibility = View.GONE
        } else if (progressView.visibility != View.VISIBLE) {
            progressView.visibility = View.VISIBLE
        }
    }

    private fun sortByName(): Boolean {
        Timber.d("sortByName")
        setComparator(StopRowComparator())
        return true
    }

    private fun sortByDistance(): Boolean {
        Timber.d("sortByDistance")

        // Uses the last known location rather than a fresh fix; a null location or a failed task
        // falls back to the name sort.
        if (PermissionUtils.checkLocationPermission(requireContext())) {
            locationClient.lastLocation
                .addOnSuccessListener { location ->
                    Timber.d("> $location")
                    if (location != null) {
                        setComparator(StopDistanceComparator(location))
                    } else {
                        sortByName()
                    }
                }
                .addOnFailureListener {
                    Timber.e("sortByDistance")
                    sortByName()
                }
        } else {
            // The result comes back in onRequestPermissionsResult with request code 1.
            PermissionUtils.requestNeededPermissions(this, 1)
        }

        return true
    }

    /**
     * Replaces the comparator, refreshes the menu check state and re-sorts the stops already held;
     * if none are loaded yet, the comparator applies when bindStops runs.
     */
    private fun setComparator(stopComparator: Comparator<Stop>) {
        this@StationFragment.stopComparator = stopComparator
        requireActivity().invalidateOptionsMenu()
        stops?.let { stops ->
            this.stops = stops.sortedWith(stopComparator)
            stopsAdapter.setStops(this.stops!!)
        }
    }

    companion object {
        /**
         * Argument key under which create() stores the equipment and onCreate reads it.
         */
        private const val EXTRA_EQUIPMENT = "StationFragment.EQUIPMENT"

        /**
         * Crée une nouvelle instance de [StationFragment] pour l'équipement donné.
         *
         * @param equipment L'équipement.
         * @return Une nouvelle instance de [StationFragment].
         */
        fun create(equipment: Equipment) = StationFragment().apply {
            arguments = bundleOf(EXTRA_EQUIPMENT to equipment)
        }
    }
}
