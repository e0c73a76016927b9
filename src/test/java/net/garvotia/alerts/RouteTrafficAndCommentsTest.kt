/*
 * Covers the traffic screen for a single line, notifications for pushed comments, and queued
 * likes. Each test starts with the alerts database open and one instant alert, i1 on route 1,
 * inserted; the After method closes the database. The notification and like tests call the app
 * classes directly, then read back what Robolectric's notification shadow and WorkManager's test
 * setup recorded.
 */
package net.garvotia.alerts

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.domain.AlertCommentNotificationManager
import net.garvotia.alerts.system.LikeAlertWorker
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.alerts.ui.RouteTrafficActivity
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class RouteTrafficAndCommentsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Shared by every test; its id i1 is also the notification key and shortcut id checked below.
     */
    private val alert = Alert(
        type = Alert.Type.INSTANT, id = "i1", title = "Tram 1 late", message = "Tram 1 late at Gare",
        dateStart = Date(System.currentTimeMillis() - 600_000),
        entities = listOf(AlertEntity(agencyCode = "1", routeCode = "1", routeLabel = "1", routeColor = "#FF0672D1")),
    )

    @Before
    fun setUp() {
        AbstractDatabaseGateway.open(context)
        AlertsDatabaseGateway().insert(alert)
    }

    @After
    fun close() = AbstractDatabaseGateway.close()

    /** The traffic of one line, opened from an itinerary, lists that line's alerts. */
    @Test
    fun routeTrafficListsTheAlertsOfTheLine() {
        // Both codes passed to create are "1", matching the alert entity's agency and route codes,
        // so their order makes no difference here.
        ActivityScenario.launch<RouteTrafficActivity>(RouteTrafficActivity.create(context, "1", "1")).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            // findViewById returns the first view with itemMessage, so this checks the first
            // listed alert.
            scenario.onActivity { activity ->
                assertEquals("Tram 1 late at Gare", activity.findViewById<TextView>(R.id.itemMessage).text.toString())
            }
        }
    }

    /** A pushed comment joins its alert's conversation, with a shortcut, and opens the alert. */
    @Test
    fun commentNotificationIsAConversationOpeningTheAlert() {
        val comment = AlertCommentView(alertCommentId = "c1", alertId = "i1", comment = "Still late", createdAt = Date(),
            userIsMe = false, likedByMe = false, likesCount = 0, userName = "Bea")
        // Called directly, the same way a pushed comment would reach the manager.
        AlertCommentNotificationManager(context).showNotification(comment)

        // The notification is posted under the hashCode of the alert id, so comments on one alert
        // share the same notification slot.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification("i1".hashCode())
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!
        // Each message is rendered as sender name and text; one comment must produce exactly one
        // message.
        assertEquals(listOf("Bea: Still late"), style.messages.map { "${it.person!!.name}: ${it.text}" })
        assertEquals("i1", shown.shortcutId)
        // A dynamic shortcut with the alert id has to exist for the notification's shortcutId to
        // point to.
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == "i1" })
        // The content intent targets AlertDetailActivity, so tapping the notification opens the
        // alert.
        assertEquals(AlertDetailActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertEquals(Notification.CATEGORY_MESSAGE, shown.category)
    }

    /** Likes wait for the network; a like on another alert doesn't replace the one already waiting. */
    @Test
    fun likesOfTwoAlertsBothWaitToBeSent() {
        // Sets up WorkManager's test instance, which runs work synchronously and meets constraints
        // only when told to.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val other = alert.copy(id = "i2", title = "Tram 2 late", message = "Tram 2 late at Bellevue")
        // The second alert is stored too, so both likes refer to alerts in the database.
        AlertsDatabaseGateway().insert(other)

        LikeAlertWorker.enqueue(context, alert)
        LikeAlertWorker.enqueue(context, other)

        val likes = WorkManager.getInstance(context).getWorkInfosByTag(LikeAlertWorker::class.java.name).get()
        // Both stay ENQUEUED because their constraints are not met. If the second enqueue had
        // replaced the first, the first would read CANCELLED.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), likes.map { it.state })
    }
}
