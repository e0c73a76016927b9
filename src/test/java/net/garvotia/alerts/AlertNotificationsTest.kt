/*
 * Checks the notifications that AlertNotificationsManager posts for one shared INSTANT alert,
 * reading them back through the Robolectric shadow of NotificationManager. The first test reads
 * the alert notification stored under the hash code of the alert id. It checks its author subtext,
 * message, single Snooze action and content intent, and that a group summary sits under id 3. The
 * second test posts the same alert, then builds TrafficSnoozeActivity. It requires the summary to
 * be gone, taps the dialog's second choice and checks that the stored snooze end is about two
 * hours away.
 */
package net.garvotia.alerts

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.domain.AlertNotificationsManager
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.alerts.ui.notification.TrafficSnoozeActivity
import net.garvotia.core.domain.StateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(HostRunner::class)
class AlertNotificationsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow records every posted notification by id, so tests can read them back without a
     * real system.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * An INSTANT alert with an author, so the notification carries both a subtext and the message.
     */
    private val alert = Alert(
        type = Alert.Type.INSTANT,
        id = "a1",
        tag = Alert.Tag.DELAY_HEAVY,
        message = "Tram stuck",
        dateStart = Date(),
        userName = "Albert",
        entities = listOf(AlertEntity(routeCode = "1", routeLabel = "1", routeColor = "#FF0672D1")),
    )

    /** A pushed alert is shown with its author, a snooze action and the detail screen as content. */
    @Test
    fun alertNotificationOpensDetailAndOffersSnooze() {
        AlertNotificationsManager(context).showNotification(alert)

        // The notification id is "a1".hashCode(), the id the manager gives this alert.
        val shown = notifications.getNotification("a1".hashCode())
        assertEquals("Albert", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Tram stuck"))
        // single() also requires the notification to have exactly one action.
        assertEquals("Snooze", shown.actions.single().title.toString())
        val content = shadowOf(shown.contentIntent).savedIntent
        assertEquals(AlertDetailActivity::class.java.name, content.component!!.className)
        assertEquals(TrafficSnoozeActivity::class.java.name, shadowOf(shown.actions.single().actionIntent).savedIntent.component!!.className)
        // Id 3 must carry FLAG_GROUP_SUMMARY, the summary grouping the alert notifications.
        assertTrue(notifications.getNotification(3).flags and Notification.FLAG_GROUP_SUMMARY != 0)
    }

    /** The snooze action's screen stores the chosen end of the snooze and clears the summary. */
    @Test
    fun snoozeStoresTheChosenDuration() {
        AlertNotificationsManager(context).showNotification(alert)
        // setup() runs the activity through create, start and resume; by then the summary under id
        // 3 has been cancelled.
        val activity = Robolectric.buildActivity(TrafficSnoozeActivity::class.java).setup().get()
        assertNull(notifications.getNotification(3))

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The time is taken before the click, so the stored date minus this time is the chosen
        // duration plus a few milliseconds.
        val before = System.currentTimeMillis()
        // Position 1 is the two-hour choice: the expected window is 7,200,000 ms ± 1,000, that is
        // 7,199,000 to 7,201,000.
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1)
        // Idling runs the click's work on the main looper before the stored date is read.
        shadowOf(Looper.getMainLooper()).idle()

        val snooze = StateHelper(context).getTrafficSnoozeDate() - before
        assertTrue(snooze in 2 * 3_600_000L - 1_000..2 * 3_600_000L + 1_000)
        assertTrue(activity.isFinishing)
    }
}
