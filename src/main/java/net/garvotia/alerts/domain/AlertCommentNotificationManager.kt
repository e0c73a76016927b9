/*
 * Posts or updates a messaging-style notification for a new comment on an alert. It loads the
 * alert from the database and builds two Person objects with bitmap icons: the commenter, and the
 * alert as the conversation. It registers a dynamic shortcut for that conversation. It then
 * appends the comment to any messaging style already shown under the same id, so earlier comments
 * stay in the thread. Tapping the notification opens the alert detail, and dismissing it fires a
 * broadcast built from the comment.
 */
package net.garvotia.alerts.domain

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import net.garvotia.R
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.community.ui.AvatarDrawable
import net.garvotia.core.domain.NaoNotificationBuilder
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.domain.ShortcutManagerCompatExt
import net.garvotia.core.system.NotificationDeleteReceiver
import net.garvotia.home.ui.MainActivity

import timber.log.Timber

class AlertCommentNotificationManager(
    private val context: Context,
) {
    private val alertsDatabaseGateway = AlertsDatabaseGateway()
    private val alertNotificationsManager = AlertNotificationsManager(context)

    fun showNotification(alertCommentView: AlertCommentView) {
        val alertEntity = alertsDatabaseGateway.getById(alertCommentView.alertId)
        // Without the alert there is no title or entity icon to build, so the comment is dropped
        // and only a warning is logged.
        if (alertEntity == null) {
            Timber.w("No alert found with id #${alertCommentView.alertId}")
            return
        }

        // The id comes from the alert id, not the comment id, so every comment on one alert
        // replaces the same notification. restoreMessagingStyle finds the earlier thread by this
        // id.
        val notificationId = alertCommentView.alertId.hashCode()
        val shortcutId = alertCommentView.alertId
        val userName = alertCommentView.userName ?: context.getString(R.string.ui_traffic_anonymous)
        val userAvatar = alertCommentView.userAvatar

        // A null avatar is passed to AvatarDrawable as 0.
        val userAvatarBitmap = getUserAvatarBitmap(context, userAvatar ?: 0)
        val userPerson = Person.Builder()
            .setIcon(IconCompat.createWithBitmap(userAvatarBitmap))
            .setName(userName)
            .setImportant(true)
            .build()
        val entitiesBitmap = alertNotificationsManager.getEntitiesBitmap(alertEntity)
        val conversationPerson = Person.Builder()
            .setIcon(IconCompat.createWithBitmap(entitiesBitmap))
            .setName(alertNotificationsManager.getTitle(alertEntity))
            .setImportant(true)
            .build()

        // Create shortcut
        ShortcutManagerCompatExt.createDynamicShortcut(context, shortcutId, conversationPerson.name.toString(), conversationPerson, entitiesBitmap)

        // Create messaging style
        val message = NotificationCompat.MessagingStyle.Message(
            alertCommentView.comment,
            alertCommentView.createdAt.time,
            userPerson,
        )

        // The style of an active notification is reused so earlier messages pile up. A new group
        // conversation, titled like the conversation person, starts only when none is showing.
        val messagingStyle = restoreMessagingStyle(context, notificationId) ?: run {
            NotificationCompat.MessagingStyle(conversationPerson)
                .setConversationTitle(alertNotificationsManager.getTitle(alertEntity))
                .setGroupConversation(true)
        }
        messagingStyle.addMessage(message)

        // Build notification
        val notificationBuilder = NaoNotificationBuilder(context, "1_alert_comment")
            .setSmallIcon(R.drawable.ic_bus_alert_24dp)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setShortcutId(shortcutId)
            .setDeleteIntent(getDeleteIntent(alertCommentView))
            .setLargeIcon(entitiesBitmap)
            .setContentIntent(getContentIntent(alertEntity))
            .setShowWhen(true)
            .setWhen(alertCommentView.createdAt.time)
            .setStyle(messagingStyle)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun restoreMessagingStyle(context: Context, id: Int): NotificationCompat.MessagingStyle? {
        // activeNotifications needs API 23. Below that no style is restored, so each notification
        // holds only the newest comment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val statusBarNotification =
                notificationManager.activeNotifications.firstOrNull { it.id == id }
            val notification = statusBarNotification?.notification
            if (notification != null) {
                return NotificationCompat.MessagingStyle
                    .extractMessagingStyleFromNotification(notification)
            }
        }
        return null
    }

    /**
     * The request code is the alert id's hash, so different alerts get distinct PendingIntents; a
     * null alert uses 0. FLAG_ONE_SHOT lets the intent be sent only once.
     */
    private fun getContentIntent(alert: Alert?): PendingIntent {
        val intent = getIntent(alert)
        val requestCode = alert?.let { it.id.hashCode() } ?: 0
        return PendingIntentCompat.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * A null alert falls back to the main screen's alerts view. showNotification always passes a
     * non-null alert.
     */
    private fun getIntent(alert: Alert?): Intent {
        return alert?.let { AlertDetailActivity.create(context, it) }
            ?: MainActivity.createForAlerts(context)
    }

    /**
     * The request code is the comment id's hash and no flags are set, so comments with different
     * hashes get separate broadcast intents.
     */
    private fun getDeleteIntent(view: AlertCommentView): PendingIntent {
        val intent = NotificationDeleteReceiver.create(context, view)
        return PendingIntentCompat.getBroadcast(
            context,
            view.alertCommentId.hashCode(),
            intent,
            0
        )
    }

    /**
     * Draws the avatar into a square ARGB_8888 bitmap whose side is notification_icon_size pixels;
     * the bitmap becomes the commenter's Person icon.
     */
    private fun getUserAvatarBitmap(context: Context, avatar: Int): Bitmap {
        val drawable = AvatarDrawable(context, avatar)

        val size = context.resources.getDimensionPixelSize(R.dimen.notification_icon_size)
        val bounds = Rect(0, 0, size, size)

        val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)

        return bitmap
    }
}
