/*
 * Manages this app's Firebase Cloud Messaging topic subscriptions: a fixed alerts topic, a system
 * topic, one comment topic per alert, and removal of an older topic. Each call fetches the
 * FirebaseMessaging singleton and sends the request without waiting on the task it returns.
 */
package net.garvotia.core.domain

import com.google.firebase.messaging.FirebaseMessaging
import net.garvotia.alerts.data.model.Alert
import timber.log.Timber

object PushNotificationHelper {

    fun unsubscribeFromDeprecatedTopics() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("traffics.v1")
    }

    fun subscribeToAlerts() {
        FirebaseMessaging
            .getInstance()
            .subscribeToTopic("v1_alerts")
    }

    fun subscribeToAlertComments(alert: Alert) {
        // The alert id must be non-null; a null id throws NullPointerException before any
        // subscription is attempted.
        val topic = getAlertCommentsTopic(alert.id!!)
        Timber.d("subscribeToAlertComments $topic")
        FirebaseMessaging
            .getInstance()
            .subscribeToTopic(topic)
    }

    fun unsubscribeFromAlertComments(alertId: String) {
        val topic = getAlertCommentsTopic(alertId)
        Timber.d("unsubscribeFromAlertComments $topic")
        FirebaseMessaging
            .getInstance()
            .unsubscribeFromTopic(topic)
    }

    fun subscribeToSystem() {
        FirebaseMessaging
            .getInstance()
            .subscribeToTopic("system")
    }

    /**
     * Both comment methods build the topic name here, so an id such as 42 maps to
     * v1_alerts_42_comments for subscribe and unsubscribe alike.
     */
    private fun getAlertCommentsTopic(alertId: String) =
        "v1_alerts_${alertId}_comments"
}
