/*
 * Defines the integer ids used when posting notifications and the string ids of the notification
 * channels, and registers those channels with the system. createNotificationChannel fetches the
 * NotificationManager and creates eight channels. Each channel comes from a small getter that
 * passes a name resource, channel id, importance and light flag to getNotificationChannel. On
 * Android O and later, a channel must be registered before notifications can be posted to it.
 */
package net.garvotia.core.domain

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_LOW
import android.app.NotificationManager.IMPORTANCE_MIN
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import net.garvotia.R

@Suppress("unused")
object Notifications {
    // Ids
    const val DOWNLOADER: Int = 1
    const val UPDATER: Int = 2
    const val ALERT: Int = 3

    /**
     * The daily traffic kinds use four distinct ids, so they can be shown side by side; posting
     * again with an id already on screen replaces that notification.
     */
    const val DAILY_TRAFFIC_SUMMARY = 4
    const val DAILY_TRAFFIC_START = 5
    const val DAILY_TRAFFIC_END = 6
    const val DAILY_TRAFFIC_START_END = 7

    const val WIDGET_UPDATE = 8

    const val BUS_TRACKER = 9

    const val ACCOUNT_SYNC = 10

    // Channel Ids
    const val MISC_CHANNEL_ID = "4_misc"
    /**
     * The system stores channels by these strings, so changing one registers a new channel and
     * leaves the old one under its previous id.
     */
    const val ALERT_CHANNEL_ID = "1_traffic"
    const val ALERT_COMMENT_CHANNEL_ID = "1_alert_comment"
    const val BACKGROUND_CHANNEL_ID = "5_background"
    const val REMINDERS_CHANNEL_ID = "3_reminders"
    const val DAILY_TRAFFIC_CHANNEL_ID = "2_daily_traffic"
    const val STICKY_REMINDERS_CHANNEL_ID = "6_sticky_reminders"
    const val TRACKER_CHANNEL_ID = "7_tracker"

    /**
     * TargetApi only silences lint; callers must skip this below Android O, where
     * NotificationChannel does not exist.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(context: Context) {
        // If the service is missing or is not a NotificationManager, the method returns without
        // creating any channel.
        val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // For an id that already exists, the system keeps the existing channel's importance and
        // light settings, so changed values below reach only channels not yet registered.
        notificationManager.createNotificationChannel(getMiscChannel(context))
        notificationManager.createNotificationChannel(getAlertChannel(context))
        notificationManager.createNotificationChannel(getAlertCommentChannel(context))
        notificationManager.createNotificationChannel(getBackgroundChannel(context))
        notificationManager.createNotificationChannel(getRemindersChannel(context))
        notificationManager.createNotificationChannel(getDailyTrafficChannel(context))
        notificationManager.createNotificationChannel(getStickyRemindersChannel(context))
        notificationManager.createNotificationChannel(getTripTrackerChannel(context))
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getMiscChannel(context: Context): NotificationChannel {
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_misc, MISC_CHANNEL_ID, IMPORTANCE_DEFAULT, false)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getBackgroundChannel(context: Context): NotificationChannel {
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_background, BACKGROUND_CHANNEL_ID, IMPORTANCE_LOW, false)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getAlertChannel(context: Context): NotificationChannel {
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_alerts, ALERT_CHANNEL_ID, IMPORTANCE_HIGH, true)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getAlertCommentChannel(context: Context): NotificationChannel {
        // Uses the same name resource as the alert channel, so both channels show the same label
        // in system settings.
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_alerts, ALERT_COMMENT_CHANNEL_ID, IMPORTANCE_HIGH, true)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getDailyTrafficChannel(context: Context): NotificationChannel {
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_dailyTraffic, DAILY_TRAFFIC_CHANNEL_ID, IMPORTANCE_DEFAULT, true)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getRemindersChannel(context: Context): NotificationChannel {
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_reminders, REMINDERS_CHANNEL_ID, IMPORTANCE_HIGH, true)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getStickyRemindersChannel(context: Context): NotificationChannel {
        // This channel has the lowest importance of the eight, yet its lights are enabled.
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_reminders_sticky, STICKY_REMINDERS_CHANNEL_ID, IMPORTANCE_MIN, true)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getTripTrackerChannel(context: Context): NotificationChannel {
        // High importance with lights off, unlike the alert and reminder channels.
        return getNotificationChannel(context, R.string.ui_settings_notifications_channel_tripTracker, TRACKER_CHANNEL_ID, IMPORTANCE_HIGH, false)
    }

    /**
     * Builds a channel without registering it. Every channel gets the same light color, and
     * enableLight decides whether that light is used; for example, the misc channel gets
     * IMPORTANCE_DEFAULT with lights off.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun getNotificationChannel(context: Context,
                                       @StringRes stringResId: Int,
                                       channelId: String,
                                       importance: Int,
                                       enableLight: Boolean): NotificationChannel {

        // The name is resolved now, so the label follows the locale in effect when the channels
        // are created.
        val name = context.getString(stringResId)
        val channel = NotificationChannel(channelId, name, importance)
        channel.lightColor = ContextCompat.getColor(context, R.color.acapulco)
        channel.enableLights(enableLight)
        return channel
    }
}
