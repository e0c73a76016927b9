/*
 * Keeps a local list of alert ids the user follows for comment notifications in step with push
 * subscriptions: subscribing inserts the id and then subscribes, and removal deletes the id and
 * then unsubscribes. Every public method requires a non-null alert id and throws otherwise.
 */
package net.garvotia.alerts.domain

import net.garvotia.alerts.data.database.AlertNotificationSubscriptionsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.PushNotificationHelper

class AlertNotificationSubscriptionsRepository {

    private val alertNotificationSubscriptionsDatabaseGateway = AlertNotificationSubscriptionsDatabaseGateway()

    fun areNotificationsSubscribed(alert: Alert): Boolean = alertNotificationSubscriptionsDatabaseGateway.get(alert.id!!)

    fun subscribeNotifications(alert: Alert) {
        alertNotificationSubscriptionsDatabaseGateway.insert(alert.id!!)
        PushNotificationHelper.subscribeToAlertComments(alert)
    }

    fun unsubscribeNotifications(alert: Alert) {
        unsubscribeNotifications(alert.id!!)
    }

    /**
     * Runs the same removal for each id the gateway reports as orphaned.
     */
    fun unsubscribeFromOrphans() {
        alertNotificationSubscriptionsDatabaseGateway.orphans.forEach {
            unsubscribeNotifications(it)
        }
    }

    private fun unsubscribeNotifications(alertId: String) {
        alertNotificationSubscriptionsDatabaseGateway.delete(alertId)
        PushNotificationHelper.unsubscribeFromAlertComments(alertId)
    }

}
