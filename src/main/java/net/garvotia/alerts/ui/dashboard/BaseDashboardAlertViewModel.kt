/*
 * Builds the dashboard's alert screen state from three alert lists (instant, ongoing, coming) that
 * subclasses supply, and publishes it through uiState as Loading, Success or Error. A non-forced
 * load reads the stored routes, the target route filters and the three lists on the IO dispatcher.
 * It narrows each alert's entities to the targets and collects the disturbed route entities in
 * stored-route order. It then caches those inputs so that onRouteSelect can re-filter without
 * another read, and getOriginalTraffic can look alerts up by id. The repository listener is
 * registered in init and removed in onCleared, and each of its callbacks starts a new load.
 */
package net.garvotia.alerts.ui.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.RouteEntity
import net.garvotia.alerts.system.LikeAlertWorker
import net.garvotia.alerts.system.ReportAsInappropriateAlertWorker
import net.garvotia.alerts.system.ReportAsSpamAlertWorker
import net.garvotia.core.domain.execute
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import timber.log.Timber

/**
 * Subclasses provide the three alert lists and may override getTargetRouteFilters to limit which
 * route entities are shown.
 */
abstract class BaseDashboardAlertViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Constructed per view model and available to subclasses.
     */
    protected val routesDatabaseGateway = RoutesDatabaseGateway()
    protected val alertsRepository = AlertsRepository()

    /**
     * Starts as Loading; load replaces it with Success or Error, and onRouteSelect replaces it
     * with a re-filtered copy of the last Success.
     */
    private val _uiState = MutableStateFlow<DashboardTrafficViewState>(DashboardTrafficViewState.Loading)
    val uiState: StateFlow<DashboardTrafficViewState> = _uiState.asStateFlow()

    /**
     * Cached from the last successful non-forced load and null until then, which makes
     * onRouteSelect return early and getOriginalTraffic return null.
     */
    private var targetRouteFilters: List<Route>? = null
    private var instantAlerts: List<Alert>? = null
    private var ongoingAlerts: List<Alert>? = null
    private var comingAlerts: List<Alert>? = null

    /**
     * Kept across reloads, so the next Success applies the user's selection.
     */
    private var selectedRoute: RouteEntity? = null

    /**
     * Set only after a Success, so a later Error does not clear it, and onRouteSelect still copies
     * this snapshot.
     */
    private var loadedUiState: DashboardTrafficViewState = DashboardTrafficViewState.Loading

    private val alertsRepositoryListener = object : AlertsRepository.Listener {
        override fun onAlertUpdated() {
            Timber.d("onAlertUpdated")
            load()
        }
    }

    init {
        alertsRepository.register(alertsRepositoryListener)
    }

    /**
     * With forceFetch, only fetchAll runs and uiState is not changed here; otherwise the screen
     * state is rebuilt from the subclass getters.
     */
    fun load(forceFetch: Boolean = false) {
        Timber.i("load forceFetch=$forceFetch")
        viewModelScope.launch {
            // Any exception thrown in either branch, including from IO work, ends in onFailure and
            // an Error state.
            runCatching {
                if (forceFetch) {
                    withContext(Dispatchers.IO) {
                        alertsRepository.fetchAll()
                    }
                } else {
                    // Keys are "agencyCode:code", e.g. agency A, code 12 gives "A:12", and are
                    // used only to order the disturbed entities.
                    val availableRoutes = withContext(Dispatchers.IO) {
                        routesDatabaseGateway.getRoutes().map {
                            "${it.agencyCode}:${it.code}"
                        }
                    }

                    val targetRoutes = withContext(Dispatchers.IO) {
                        getTargetRouteFilters()
                    }

                    val instantAlerts = withContext(Dispatchers.IO) {
                        getInstantAlerts()
                    }

                    val ongoingAlerts = withContext(Dispatchers.IO) {
                        getOngoingAlerts()
                    }

                    val comingAlerts = withContext(Dispatchers.IO) {
                        getComingAlerts()
                    }

                    // Union of the target-reduced entities of all three lists; the hash set merges
                    // duplicates according to RouteEntity equality.
                    val disturbedEntities = withContext(Dispatchers.IO) {
                        val newDisturbedEntities = hashSetOf<RouteEntity>()

                        listOf(
                            instantAlerts,
                            ongoingAlerts,
                            comingAlerts,
                        ).forEach { trafficAlerts ->
                            reduceTargets(
                                trafficAlerts.filter { alert -> alert.entities != null },
                                targetRoutes,
                            ).flatMap {
                                // Cannot be null: alerts with null entities were filtered out, and
                                // reduceTargets keeps a non-null list non-null.
                                it.entities!!
                            }.let {
                                newDisturbedEntities += it.map { entity ->
                                    RouteEntity.fromAlertEntity(entity)
                                }
                            }
                        }

                        // Same order as the routes list
                        newDisturbedEntities.sortedBy {
                            // indexOf gives -1 for entities missing from the routes, so they sort
                            // first. Routes [A:1, B:2] with entities {B:2, C:9, A:1} give C:9,
                            // A:1, B:2.
                            availableRoutes.indexOf("${it.agencyCode}:${it.routeCode}")
                        }
                    }

                    // The cache is written only after every read has succeeded, so a failure keeps
                    // the previous values.
                    this@BaseDashboardAlertViewModel.targetRouteFilters = targetRoutes
                    this@BaseDashboardAlertViewModel.instantAlerts = instantAlerts
                    this@BaseDashboardAlertViewModel.ongoingAlerts = ongoingAlerts
                    this@BaseDashboardAlertViewModel.comingAlerts = comingAlerts

                    // The disturbed entities ignore selectedRoute, so the route list stays
                    // complete while the alert lists narrow to the selection.
                    _uiState.update {
                        DashboardTrafficViewState.Success(
                            lastUpdateTimestamp = System.currentTimeMillis(),
                            disturbedRouteEntities = disturbedEntities,
                            selectedRoute = selectedRoute,
                            instantAlerts = reduceTargets(filter(instantAlerts, selectedRoute), targetRoutes),
                            ongoingAlerts = reduceTargets(filter(ongoingAlerts, selectedRoute), targetRoutes),
                            comingAlerts = reduceTargets(filter(comingAlerts, selectedRoute), targetRoutes),
                        )
                    }

                    loadedUiState = _uiState.value
                }

            }.onSuccess {
                Timber.d("onSuccess")
            }.onFailure { throwable ->
                Timber.e(throwable, "onFailure")
                // Only the visible state changes; the cached lists and loadedUiState keep their
                // last values.
                _uiState.update {
                    DashboardTrafficViewState.Error(throwable)
                }
            }
        }
    }

    /**
     * Null, like an empty list, means no target narrowing.
     */
    protected open fun getTargetRouteFilters(): List<Route>? = null
    protected abstract fun getInstantAlerts(): List<Alert>
    protected abstract fun getOngoingAlerts(): List<Alert>
    protected abstract fun getComingAlerts(): List<Alert>

    fun onAlertLikeClick(alert: Alert) {
        Timber.i("onAlertLikeClick alert=${alert.id}")
        viewModelScope.execute(
            {
                // Toggles based on the alert's current likedByMe flag.
                if (alert.likedByMe) {
                    alertsRepository.unlike(alert)
                } else {
                    alertsRepository.like(alert)
                }
            },
            {
                LikeAlertWorker.enqueue(getApplication(), alert)
                load()
            },
            { exception ->
                Timber.e(exception)
            },
        )
    }

    /**
     * Only logs; no other action is taken.
     */
    fun onAlertCommentClick(alert: Alert) {
        Timber.i("onAlertCommentClick alert=${alert.id}")
    }

    fun onReportAsSpamClick(alert: Alert) {
        Timber.i("onReportAsSpamClick alert=${alert.id}")
        ReportAsSpamAlertWorker.enqueue(getApplication(), alert)
    }

    fun onReportAsInappropriateClick(alert: Alert) {
        Timber.i("onReportAsInappropriateClick alert=${alert.id}")
        ReportAsInappropriateAlertWorker.enqueue(getApplication(), alert)
    }

    /**
     * Looks in instant, then ongoing, then coming alerts by id, and returns the cached alert with
     * its unreduced entity list.
     */
    fun getOriginalTraffic(alert: Alert): Alert? {
        return instantAlerts?.firstOrNull { it.id == alert.id }
            ?: ongoingAlerts?.firstOrNull { it.id == alert.id }
            ?: comingAlerts?.firstOrNull { it.id == alert.id }
    }

    /**
     * The selection is stored even when a return below fires, so the next load uses it.
     */
    fun onRouteSelect(selectedRoute: RouteEntity?) {
        this.selectedRoute = selectedRoute
        val uiState = (loadedUiState as? DashboardTrafficViewState.Success) ?: return

        val instantAlerts = this.instantAlerts ?: return
        val ongoingAlerts = this.ongoingAlerts ?: return
        val comingAlerts = this.comingAlerts ?: return

        val targetRouteFilter = this.targetRouteFilters
        _uiState.update {
            uiState.copy(
                selectedRoute = selectedRoute,
                instantAlerts = reduceTargets(filter(instantAlerts, selectedRoute), targetRouteFilter),
                ongoingAlerts = reduceTargets(filter(ongoingAlerts, selectedRoute), targetRouteFilter),
                comingAlerts = reduceTargets(filter(comingAlerts, selectedRoute), targetRouteFilter),
            )
        }
    }

    /**
     * Alerts are never dropped here, only their entity lists are trimmed. With target route A:1,
     * an alert with entities A:1 and B:2 keeps only A:1, and an alert with only B:2 stays with an
     * empty list.
     */
    private fun reduceTargets(
        alerts: List<Alert>,
        targetRouteFilters: List<Route>?
    ): List<Alert> {
        return if (targetRouteFilters.isNullOrEmpty()) {
            alerts
        } else {
            alerts.map { alert ->
                alert.copy(
                    entities = alert.entities?.filter { entity ->
                        targetRouteFilters.any { it.agencyCode == entity.agencyCode && it.code == entity.routeCode }
                    }
                )
            }
        }
    }

    /**
     * With a route set, only alerts naming that agency and route code are kept, and alerts with
     * null entities are dropped.
     */
    private fun filter(data: List<Alert>, filter: RouteEntity?): List<Alert> {
        if (filter == null) return data

        return data.filter { alert ->
            alert.entities
                ?.any { entity ->
                    entity.agencyCode == filter.agencyCode && entity.routeCode == filter.routeCode
                }
                ?: false
        }
    }

    /**
     * Unregistering stops repository updates from calling load on a cleared view model.
     */
    override fun onCleared() {
        alertsRepository.unregister(listener = alertsRepositoryListener)
        super.onCleared()
    }
}
