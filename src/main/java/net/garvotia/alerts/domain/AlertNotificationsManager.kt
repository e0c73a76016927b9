/*
 * Builds and posts system notifications for alerts. showNotification makes three pending intents
 * (open detail, snooze, delete broadcast), lets setAlert fill the builder with title, text,
 * author, time and a large icon, and posts the alert. It then reuses the same builder as the group
 * summary under a fixed id, which clearNotifications cancels. The large icon draws the alert's
 * route entities, preferring routes followed in shared preferences, or else loads the source
 * picture, with a bundled drawable as the last resort.
 */
package net.garvotia.alerts.domain

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.preference.PreferenceManager
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.alerts.ui.notification.TrafficSnoozeActivity
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.NaoNotificationBuilder
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.system.NotificationDeleteReceiver
import net.garvotia.core.ui.CircleTransform
import net.garvotia.routes.ui.MultipleRoutesDrawable
import timber.log.Timber

class AlertNotificationsManager(private val context: Context) {

    private val alertFormatter = AlertFormatter(context)

    fun clearNotifications() {
        Timber.d("clearNotifications")

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(SUMMARY_NOTIFICATION_ID)
    }

    fun showNotification(alert: Alert) {
        Timber.d("showNotification $alert")

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pendingIntentDeleteAlert = getDeletePendingIntent(context, alert)
        val pendingIntentSnooze = getSnoozePendingIntent(context)
        val pendingIntentContent = getContentPendingIntent(context, alert)

        val alertNotificationBuilder = NaoNotificationBuilder(context, "1_traffic")
            .addAction(R.drawable.ic_bell_off,
                getString(R.string.ui_traffic_notification_action_snooze),
                pendingIntentSnooze)
            .setSmallIcon(R.drawable.ic_bus_alert_24dp)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP_KEY)
            .setDeleteIntent(pendingIntentDeleteAlert)
            .setContentIntent(pendingIntentContent)

        val alertNotification = setAlert(alertNotificationBuilder, alert).build()
        // The alert id's hash is the notification id, so posting again for the same alert replaces
        // its earlier notification; an alert without an id uses 0.
        notificationManager.notify(alert.id?.hashCode() ?: 0, alertNotification)

        // The builder still holds this alert's content, so the summary repeats the latest alert
        // with the group-summary flag added.
        val alertGroupNotification = alertNotificationBuilder
            .setGroupSummary(true)
            .build()
        notificationManager.notify(SUMMARY_NOTIFICATION_ID, alertGroupNotification)
    }

    private fun getContentPendingIntent(context: Context, alert: Alert): PendingIntent {
        val intent = AlertDetailActivity.create(context, alert)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        // A per-alert request code matters because PendingIntents whose intents differ only in
        // extras are otherwise treated as the same; FLAG_UPDATE_CURRENT refreshes the extras when
        // the same alert is shown again.
        return PendingIntentCompat.getActivity(
                context,
                alert.id?.hashCode() ?: 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getSnoozePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TrafficSnoozeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code 0 means every notification shares one snooze intent.
        return PendingIntentCompat.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getDeletePendingIntent(context: Context, alert: Alert): PendingIntent {
        val intent = NotificationDeleteReceiver.create(context, alert)

        return PendingIntentCompat.getBroadcast(
                context,
                alert.id?.hashCode() ?: 0,
                intent,
                0)
    }

    private fun setAlert(
            alertNotificationBuilder: NotificationCompat.Builder,
            alert: Alert
    ): NotificationCompat.Builder {

        val title = getTitle(alert)
        val text = getText(alert)
        val author = getAuthor(alert)
        val timestamp = alert.dateStart?.time
        val icon = getEntitiesBitmap(alert)

        val style = NotificationCompat.BigTextStyle()
            .setBigContentTitle(title)
            .bigText(text)

        alertNotificationBuilder
            .setSubText(author)
            .setContentTitle(title)
            .setContentText(text)
            .setLargeIcon(icon)
            .setStyle(style)

        // setWhen is applied only when the alert has a start date; otherwise the builder's own
        // time stays.
        timestamp?.let {
            alertNotificationBuilder.setWhen(it)
        }

        return alertNotificationBuilder
    }

    /**
     * Only null falls through, so an empty user name is shown as is; unlike AlertFormatter, the
     * user name here comes before any source label, verified or not.
     */
    private fun getAuthor(alert: Alert): CharSequence {
        return alert.userName
            ?: alert.sourceLabel
            ?: getString(R.string.ui_traffic_anonymous)
    }

    /**
     * Instant alerts use the FormatUtils tag-and-message text; other alerts fall back from summary
     * to message to an empty string.
     */
    private fun getText(alert: Alert): CharSequence {
        return if (alert.isInstant) {
            FormatUtils.getTrafficTagAndMessage(context, alert)
        } else {
            alert.summary
                ?: alert.message
                ?: ""
        }
    }

    /**
     * Falls back to the source label, then the app name, when formatTitle yields null.
     */
    fun getTitle(alert: Alert): String {
        return alertFormatter.formatTitle(alert, true)?.toString()
            ?: alert.sourceLabel
            ?: context.getString(R.string.app_name)
    }

    fun getEntitiesBitmap(alert: Alert): Bitmap {
        val size = context.resources.getDimensionPixelSize(R.dimen.notification_icon_size)

        // Entities are narrowed to followed routes; if the preference is unset or nothing matches,
        // all entities are drawn. With followed {A} and entities A and B, only A is drawn; with
        // {C}, both are.
        val followedRouteCodes = getFollowedRouteCodes()
        val entities = alert.entities
            ?.filter { followedRouteCodes != null && followedRouteCodes.contains(it.routeCode) }
            ?.takeIf { it.isNotEmpty() }
            ?: alert.entities

        return if (entities.isNullOrEmpty()) {
            try {
                // Picasso's get() loads synchronously and blocks the caller; it throws on the main
                // thread, and any exception here yields the default icon.
                Picasso.get()
                    .load(alert.sourcePicture)
                    .transform(CircleTransform())
                    .resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size)
                    .get() ?: getDefaultIcon()
            } catch (exception: Exception) {
                Timber.e("getEntitiesBitmap ${alert.sourcePicture}")
                getDefaultIcon()
            }
        } else {
            // Routes are drawn into a square bitmap of notification_icon_size pixels.
            val bounds = Rect(0, 0, size, size)
            val image = Bitmap.createBitmap(
                bounds.width(),
                bounds.height(),
                Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)

            val drawable = MultipleRoutesDrawable(context, 4).apply {
                setEntities(entities)
                setBounds(0, 0, size, size)
            }
            drawable.draw(canvas)

            image
        }
    }

    private fun getDefaultIcon(): Bitmap {
        // The fallback icon uses the drawable's intrinsic size rather than notification_icon_size.
        val drawable = ContextCompat.getDrawable(context, R.drawable.notification_traffic)!!
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Null when the route preference was never saved, which getEntitiesBitmap treats as no filter.
     */
    private fun getFollowedRouteCodes(): Set<String>? {
        return PreferenceManager
            .getDefaultSharedPreferences(context)
            .getStringSet(context.getString(R.string.settings_trafficNotificationRoutes), null)
    }

    private fun getString(@StringRes resId: Int): CharSequence = context.getString(resId)

    companion object {
        // Shared by each alert notification and by the summary, so the system bundles them.
        private const val GROUP_KEY = "net.garvotia.ALERTS"
        private const val SUMMARY_NOTIFICATION_ID = 3
    }

}
