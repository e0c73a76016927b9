/*
 * Keeps alerts in a local database, syncs them with a remote service and tells registered
 * listeners whenever the stored alerts change. Reads go straight to AlertsDatabaseGateway. Local
 * writes update the database and then call dispatchAlertUpdated. fetchAll and post first call
 * AlertsCloudGateway and write its result to the database before notifying. The listener list
 * lives in the companion object, so every AlertsRepository instance shares it, even though each
 * instance builds its own pair of gateways.
 */
package net.garvotia.alerts.data

import net.garvotia.alerts.data.cloud.AlertsCloudGateway
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert

import timber.log.Timber
import java.util.concurrent.CopyOnWriteArrayList

class AlertsRepository {

    interface Listener {
        fun onAlertUpdated()
    }

    companion object {
        /**
         * Shared across all instances, so a listener registered through one repository hears
         * changes made through any other. Copy-on-write lets listeners be added or removed from
         * any thread while a dispatch is iterating.
         */
        private val LISTENERS = CopyOnWriteArrayList<Listener>()
    }

    private val alertsCloudGateway = AlertsCloudGateway()
    private val alertsDatabaseGateway = AlertsDatabaseGateway()

    fun register(listener: Listener) {
        // addIfAbsent keeps a listener from being stored twice, so registering it again does not
        // make it fire twice per update.
        LISTENERS.addIfAbsent(listener)
    }

    /**
     * Accepts null; removing null, or a listener that was never registered, leaves the list
     * unchanged.
     */
    fun unregister(listener: Listener?) {
        LISTENERS.remove(listener)
    }

    /**
     * Writes to the database before notifying, so a listener that reads alerts inside
     * onAlertUpdated already sees the change. Every write method below keeps the same order.
     */
    fun insert(alert: Alert) {
        Timber.i("insert alertId=${alert.id}")
        alertsDatabaseGateway.insert(alert)
        dispatchAlertUpdated()
    }

    fun delete(alertId: String) {
        Timber.i("delete alertId=$alertId")
        alertsDatabaseGateway.delete(alertId)
        dispatchAlertUpdated()
    }

    /**
     * like, unlike and comment change only the local database; none of them sends a request
     * through AlertsCloudGateway.
     */
    fun like(alert: Alert) {
        Timber.i("like alertId=${alert.id}")
        alertsDatabaseGateway.like(alert)
        dispatchAlertUpdated()
    }

    fun unlike(alert: Alert) {
        Timber.i("unlike alertId=${alert.id}")
        alertsDatabaseGateway.unlike(alert)
        dispatchAlertUpdated()
    }

    fun comment(alert: Alert) {
        Timber.i("comment alertId=${alert.id}")
        alertsDatabaseGateway.comment(alert)
        dispatchAlertUpdated()
    }

    fun getAll(): List<Alert> {
        Timber.i("getAll")
        return alertsDatabaseGateway.all
    }

    fun getInstants(): List<Alert> =
        getByType(Alert.Type.INSTANT)

    fun getForecasts(): List<Alert> =
        getByType(Alert.Type.FORECAST)

    fun getDisturbedRouteCodes(): List<String> {
        Timber.i("getDisturbedRouteCodes")
        return alertsDatabaseGateway.getDisturbedRouteCodes()
    }

    fun getByRouteAndOngoing(routeCode: String, directionCode: String): List<Alert> {
        Timber.i("getByRouteAndOngoing routeCode=$routeCode directionCode=$directionCode")
        return alertsDatabaseGateway.getByRouteAndOngoing(routeCode, directionCode)
    }

    fun getByRoute(routeCode: String, directionCode: String?): List<Alert> {
        Timber.i("getByRoute routeCode=$routeCode directionCode=$directionCode")
        return alertsDatabaseGateway.getByRoute(routeCode, directionCode)
    }

    fun contains(alert: Alert): Boolean =
        alertsDatabaseGateway.contains(alert)

    fun getForecastsForDailyAlert(followedRoutesCodes: String): List<Alert> {
        Timber.i("getForecastsForDailyAlert")
        return alertsDatabaseGateway.getDailyAlerts(followedRoutesCodes)
    }

    fun getInstantOngoing(): List<Alert> {
        Timber.i("getInstantOngoing")
        return alertsDatabaseGateway.getInstantOngoing()
    }

    fun getForecastOngoing(): List<Alert> {
        Timber.i("getForecastOngoing")
        return alertsDatabaseGateway.getForecastOngoing()
    }

    fun getForecast(): List<Alert> {
        Timber.i("getForecast")
        return alertsDatabaseGateway.getForecast()
    }

    fun getForecastBookmarkedComing(): List<Alert> {
        Timber.i("getForecastBookmarkedComing")
        return alertsDatabaseGateway.getForecastBookmarkedComing()
    }

    fun getInstantBookmarkedOngoing(): List<Alert> {
        Timber.i("getInstantBookmarkedOngoing")
        return alertsDatabaseGateway.getInstantBookmarkedOngoing()
    }

    fun getForecastBookmarkedOngoing(): List<Alert> {
        Timber.i("getForecastBookmarkedOngoing")
        return alertsDatabaseGateway.getForecastBookmarkedOngoing()
    }

    private fun getByType(type: Alert.Type): List<Alert> {
        Timber.d("getByType type=$type")
        return alertsDatabaseGateway.getByType(type)
    }

    /**
     * Suspends on the network call. If that call throws, the exception reaches the caller and
     * neither the database nor the listeners are touched. On success the fetched list replaces the
     * stored alerts.
     */
    suspend fun fetchAll() {
        Timber.i("fetchAll")
        val alerts = alertsCloudGateway.all()
        alertsDatabaseGateway.replace(alerts)
        dispatchAlertUpdated()
    }

    /**
     * Stores and returns the alert the server sends back, not the argument, so the database holds
     * the server's version of every field.
     */
    suspend fun post(alert: Alert): Alert {
        Timber.d("post $alert")
        val newAlert = alertsCloudGateway.post(alert)
        alertsDatabaseGateway.insert(newAlert)
        dispatchAlertUpdated()
        return newAlert
    }

    /**
     * Listeners run one after another on the caller's thread; after a suspend call, that is
     * whichever thread the coroutine resumed on.
     */
    private fun dispatchAlertUpdated() {
        Timber.d("dispatchAlertUpdated $LISTENERS")
        // A listener that registers or unregisters from inside onAlertUpdated does not affect
        // the current iteration, which runs over a snapshot of the list.
        LISTENERS.forEach { it.onAlertUpdated() }
    }

}
