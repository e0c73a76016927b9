package net.garvotia.alerts

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.system.AlertPostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class AlertPostServiceTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** With no back-end to reach, the post ends in an error notification that offers retry and cancel. */
    @Test
    fun postWithoutNetworkLeavesRetryAndCancelActions() {
        postUntilItFails(Alert(type = Alert.Type.INSTANT, tag = Alert.Tag.DELAY_HEAVY, message = "Tram 1 stuck at Gare"))
        val error = errorNotification()!!
        assertEquals("Tram 1 stuck at Gare", error.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Retry", "Cancel"), error.actions.map { it.title.toString() })

        // The cancel action restarts the service, which removes the notification.
        val cancel = shadowOf(error.actions[1].actionIntent).savedIntent
        Robolectric.buildIntentService(AlertPostService::class.java, cancel).create().handleIntent()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /** A retry action left under the same id by an earlier process (the id counter starts again) resends this post's alert. */
    @Test
    fun retryResendsThisPostsAlertOverOneLeftUnderItsId() {
        val first = Alert(type = Alert.Type.INSTANT, tag = Alert.Tag.DELAY_HEAVY, message = "Tram 1 stuck at Gare")
        postUntilItFails(first)
        val nextId = notifications.activeNotifications.maxOf { it.id } + 1
        context.getSystemService(NotificationManager::class.java).cancelAll()
        val left = Intent(context, AlertPostService::class.java).setAction("AlertPostService.RETRY")
            .putExtra("AlertPostService.ALERT", first).putExtra("AlertPostService.NOTIFICATION_ID", nextId)
        PendingIntent.getService(context, nextId, left, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        postUntilItFails(Alert(type = Alert.Type.INSTANT, tag = Alert.Tag.DELAY_HEAVY, message = "Bus 2 full"))
        val retry = shadowOf(errorNotification()!!.actions[0].actionIntent).savedIntent
        assertEquals("Bus 2 full", retry.getParcelableExtra<Alert>("AlertPostService.ALERT")!!.message)
    }

    /** Posts [alert] as the app does; with no back-end to reach, it ends in the error notification. */
    private fun postUntilItFails(alert: Alert) {
        Robolectric.buildIntentService(AlertPostService::class.java, AlertPostService.create(context, alert)).create().handleIntent()
        waitFor(20_000) { errorNotification() != null }
    }

    private fun errorNotification(): Notification? = notifications.allNotifications.firstOrNull {
        it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == context.getString(net.garvotia.R.string.ui_liveNewsPost_postError)
    }
}
