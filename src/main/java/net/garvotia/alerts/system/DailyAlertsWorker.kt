/*
 * Runs once a day to warn about disruptions on the user's followed routes. It first enqueues its
 * own next 15:00 run, then sets the color and formatter fields that the notification builders
 * read. It then fetches forecasts for the followed route codes and splits them into alerts that
 * start tomorrow, end tomorrow, or do both. On API 24 and above, each non-empty group becomes its
 * own notification (ids 5, 6 and 7) under a group summary (id 4). Older devices get one combined
 * inbox notification with id 5.
 */
package net.garvotia.alerts.system

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.SpannableStringBuilder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import net.garvotia.R
import net.garvotia.alerts.data.AlertsRepository
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.domain.NotificationRoutesTitleFormatter
import net.garvotia.alerts.domain.NotificationTextFormatter
import net.garvotia.alerts.ui.daily.DailyAlertsActivity
import net.garvotia.core.data.database.QueryUtils
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.settings.data.PrefUtils

import timber.log.Timber

class DailyAlertsWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Filled by onStartCommand before any notification is built; it stays null until then and is
     * passed as the large icon.
     */
    private var defaultIcon: Bitmap? = null
    private var notificationColor = 0
    private lateinit var notificationRoutesTitleFormatter: NotificationRoutesTitleFormatter
    private lateinit var notificationTextFormatter: NotificationTextFormatter

    override suspend fun doWork(): Result {
        // Enqueues the next 15:00 run before any fetching or display happens.
        Companion.schedule(appContext)

        // These fields must be set before onStartCommand, because buildNotification and getContent
        // read them.
        notificationColor = ContextCompat.getColor(appContext, R.color.acapulco)
        notificationTextFormatter = NotificationTextFormatter(appContext)
        notificationRoutesTitleFormatter = NotificationRoutesTitleFormatter(appContext)

        onStartCommand(appContext)
        return Result.success()
    }

    private fun onStartCommand(context: Context) {
        // The execution is logged before the fetch, so it is recorded even when no notification
        // follows.
        PrefUtils.logDailyTrafficLastExecution(context)

        defaultIcon = createDefaultIcon(context)

        // This is null when the preference was never saved, and it is passed on to QueryUtils.join
        // as is.
        val routeCodes = getFollowedRouteCodes(context)
        val stringRouteCodes = QueryUtils.join(",", routeCodes)

        val alerts = AlertsRepository().getForecastsForDailyAlert(stringRouteCodes)
        showNotifications(context, alerts)
    }

    /**
     * Affiche une notification contenant le résumé des perturbations qui se produise demain.
     *
     *
     * La perturbation prend 4 aspects différents.
     *
     *  * Démarre demain
     *  * Se termine demain
     *  * Démarre et se termine demain
     *  * Autre
     *
     */
    private fun showNotifications(
        context: Context,
        alerts: List<Alert>
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An alert that starts and ends tomorrow lands in both lists, so the overlap is later
        // removed from each. For example, with A starting, B ending and C doing both, the groups
        // become starting {A}, ending {B} and both {C}.
        val startingAlerts = filterStartingPerturbations(alerts)
        val endingAlerts = filterEndingPerturbations(alerts)
        val startingAndEndingAlerts = filterStartingAndEndingPerturbations(startingAlerts, endingAlerts)
        startingAlerts.removeAll(startingAndEndingAlerts)
        endingAlerts.removeAll(startingAndEndingAlerts)

        val startingAlertsCount = startingAlerts.size
        val endingAlertsCount = endingAlerts.size
        val startingAndEndingAlertsCount = startingAndEndingAlerts.size

        // Returns with no notification, no summary and no analytics event.
        if (startingAlertsCount == 0 && endingAlertsCount == 0 && startingAndEndingAlertsCount == 0) {
            Timber.d("No perturbations found for tomorrow.")
            return
        }

        // All three titles are built even for zero counts, because the pre-N path takes all three.
        // Each count serves both as the plural selector and as the format argument.
        val startingTitle = context.resources.getQuantityString(
            R.plurals.ui_dailyTraffic_notification_start_title,
            startingAlertsCount,
            startingAlertsCount
        ).let { notificationTextFormatter.formatTitle(it) }
        val endingTitle = context.resources.getQuantityString(
            R.plurals.ui_dailyTraffic_notification_end_title,
            endingAlertsCount,
            endingAlertsCount
        ).let { notificationTextFormatter.formatTitle(it) }
        val startingAndEndingTitle = context.resources.getQuantityString(
            R.plurals.ui_dailyTraffic_notification_start_end_title,
            startingAndEndingAlertsCount,
            startingAndEndingAlertsCount
        ).let { notificationTextFormatter.formatTitle(it) }

        // API 24 (N) is the first version that bundles grouped notifications, so the
        // summary-plus-children layout is used only there.
        val newNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        if (newNotifications) {
            if (startingAlertsCount > 0) {
                showNotification(
                    context, startingAlerts,
                    startingTitle!!,
                    5,
                    notificationManager
                )
            }

            if (endingAlertsCount > 0) {
                showNotification(
                    context, endingAlerts,
                    endingTitle!!,
                    6,
                    notificationManager
                )
            }

            if (startingAndEndingAlertsCount > 0) {
                showNotification(
                    context, startingAndEndingAlerts,
                    startingAndEndingTitle!!,
                    7,
                    notificationManager
                )
            }

            // The builder sets GROUP_ALERT_SUMMARY, so the summary alone plays the sound or
            // vibration and the child notifications stay silent.
            val summaryNotification = buildNotification(context)
                .setContentTitle(context.getString(R.string.ui_nav_traffic_information))
                .setGroupSummary(true)
                .build()
            // Id 4 keeps the summary apart from the child ids 5 to 7, so reposting one does not
            // replace another.
            notificationManager.notify(4, summaryNotification)
        } else {
            // Before N, every group is folded into one notification.
            showNotification(
                context, startingAlerts, endingAlerts, startingAndEndingAlerts,
                startingAlertsCount, endingAlertsCount, startingAndEndingAlertsCount,
                startingTitle!!, endingTitle!!, startingAndEndingTitle!!, notificationManager
            )
        }

        FirebaseEvents.logDailyAlertDisplayed()
    }

    /**
     * Builds the single pre-N notification. Its collapsed text joins the titles of the non-empty
     * groups, and its expanded inbox shows each group's heading followed by at most 2 bulleted
     * alerts.
     */
    private fun showNotification(
        context: Context,
        startingAlerts: List<Alert>,
        endingAlerts: List<Alert>,
        startingAndEndingAlerts: List<Alert>,
        startingAlertsCount: Int,
        endingAlertsCount: Int,
        startingAndEndingAlertsCount: Int,
        startingTitle: CharSequence,
        endingTitle: CharSequence,
        startingAndEndingTitle: CharSequence,
        notificationManager: NotificationManager,
    ) {
        val notificationTitle = SpannableStringBuilder()

        if (startingAlertsCount > 0) notificationTitle.append(startingTitle)
        if (startingAlertsCount > 0 && endingAlertsCount > 0) notificationTitle.append(", ")
        if (endingAlertsCount > 0) notificationTitle.append(endingTitle)
        if (endingAlertsCount > 0 && startingAndEndingAlertsCount > 0) notificationTitle.append(", ")
        if (startingAndEndingAlertsCount > 0) notificationTitle.append(startingAndEndingTitle)

        // The inbox lines are added in a fixed order: starting, ending, then both. Each heading
        // comes before its own alerts and any "more" line.
        val style = NotificationCompat.InboxStyle()
        if (startingAlertsCount > 0) {
            style.addLine(startingTitle)
            appendContent(context, startingAlerts, style, 2, true)
        }

        if (endingAlertsCount > 0) {
            style.addLine(endingTitle)
            appendContent(context, endingAlerts, style, 2, true)
        }

        if (startingAndEndingAlertsCount > 0) {
            style.addLine(startingAndEndingTitle)
            appendContent(context, startingAndEndingAlerts, style, 2, true)
        }

        val notificationContent = buildNotification(context)
            .setContentTitle(context.getString(R.string.ui_nav_traffic_information))
            .setContentText(notificationTitle)
            .setStyle(style)
            .build()

        // On this path only one notification is posted, so reusing id 5 replaces the previous
        // day's combined notification.
        notificationManager.notify(5, notificationContent)
    }

    /**
     * Posts one group's notification. The inbox lists up to 6 alerts without bullets, and the
     * collapsed text is the first alert's formatted line.
     */
    private fun showNotification(
        context: Context,
        alerts: List<Alert>,
        title: CharSequence,
        notificationId: Int,
        notificationManager: NotificationManager
    ) {
        val style = NotificationCompat.InboxStyle()

        // The returned first line serves as the collapsed text; it is null when no alert produced
        // content.
        val notificationTitle =
            appendContent(context, alerts, style, 6, false)

        val notification = buildNotification(context)
            .setContentTitle(title)
            .setContentText(notificationTitle)
            .setStyle(style)
            .build()

        notificationManager.notify(notificationId, notification)
    }

    /**
     * Adds at most limit alert lines to the style and returns the first non-null one. With 8
     * alerts and a limit of 6, indices 0 to 5 are added, and then the check finds nextIndex 6 with
     * more items left, so a "more" line with 8 - 6 = 2 is added. With exactly 6 alerts, no "more"
     * line appears. An alert whose content is null still uses up one slot.
     */
    private fun appendContent(
        context: Context,
        alerts: List<Alert>,
        style: NotificationCompat.InboxStyle,
        limit: Int,
        withBullet: Boolean
    ): CharSequence? {
        var notificationTitle: CharSequence? = null
        val alertsIterator = alerts.listIterator()
        while (alertsIterator.hasNext() && alertsIterator.nextIndex() < limit) {
            val content = getContent(alertsIterator.next(), withBullet)
            if (content != null) {
                if (notificationTitle == null) notificationTitle = content
                style.addLine(content)
            }
            // This check runs after each item is taken and can pass only when nextIndex reaches
            // the limit. The loop then ends at once, so the "more" line is added at most once.
            if (alertsIterator.hasNext() && alertsIterator.nextIndex() >= limit) {
                val moreText = context.getString(
                    R.string.ui_dailyTraffic_notification_more,
                    alerts.size - limit
                )
                style.addLine(moreText)
            }
        }
        return notificationTitle
    }

    /**
     * Filtre les perturbations qui démarre demain.
     */
    private fun filterStartingPerturbations(alerts: List<Alert>): MutableList<Alert> {
        val filtered: MutableList<Alert> = ArrayList()
        // Tomorrow is counted from the current time at each call, and every alert start date is
        // compared to it with CalendarUtils.isSameDay.
        val tomorrow = CalendarUtils.addDay(Date(), 1)
        for (alert in alerts) {
            if (CalendarUtils.isSameDay(alert.dateStart, tomorrow)) {
                filtered.add(alert)
            }
        }
        return filtered
    }

    /**
     * Filtre les perturbations qui se termine demain.
     */
    private fun filterEndingPerturbations(alerts: List<Alert>): MutableList<Alert> {
        val filtered: MutableList<Alert> = ArrayList()
        // Same test as in filterStartingPerturbations, applied to the end date.
        val tomorrow = CalendarUtils.addDay(Date(), 1)
        for (alert in alerts) {
            if (CalendarUtils.isSameDay(alert.dateEnd, tomorrow)) {
                filtered.add(alert)
            }
        }
        return filtered
    }

    /**
     * Filtre les perturbations qui démarre et se termine demain.
     */
    private fun filterStartingAndEndingPerturbations(
        startingPerturbations: List<Alert>,
        endingPerturbations: List<Alert>
    ): List<Alert> {
        // Copying before retainAll leaves the caller's starting list untouched. The result keeps
        // the starting order and matches alerts by equals.
        val filtered: MutableList<Alert> = ArrayList(startingPerturbations)
        filtered.retainAll(endingPerturbations)
        return filtered
    }

    /**
     * Every notification from this worker shares the "2_daily_traffic" channel and the
     * "daily_alert" group. Tapping any of them opens DailyAlertsActivity through a PendingIntent
     * with request code 0.
     */
    private fun buildNotification(context: Context): NotificationCompat.Builder {
        val startActivityIntent = Intent(context, DailyAlertsActivity::class.java)
        val startActivityPendingIntent = PendingIntentCompat.getActivity(
            context,
            0,
            startActivityIntent,
            0
        )
        val builder =
            NotificationCompat.Builder(context, "2_daily_traffic")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .setContentIntent(startActivityPendingIntent)
                .setLargeIcon(defaultIcon)
                .setColor(notificationColor)
                .setAutoCancel(true)
                .setGroup("daily_alert")
        // Defaults and sound are applied last; they depend on the ringer mode at the moment of
        // building.
        appendSoundConfig(context, builder)
        return builder
    }

    /**
     * The route label for the alert's entities, with an optional bullet in front, is formatted
     * together with the alert title into one line.
     */
    private fun getContent(alert: Alert, withBullet: Boolean): CharSequence? {
        val title = notificationRoutesTitleFormatter.format(alert.entities).let {
            if (withBullet) {
                "\u2022 $it"
            } else {
                it
            }
        }
        return notificationTextFormatter.formatTitle(title, alert.title)
    }

    /**
     * Renders the drawable into an ARGB_8888 bitmap at its intrinsic size. The !! throws if the
     * resource cannot be loaded.
     */
    private fun createDefaultIcon(context: Context): Bitmap {
        val icon = ContextCompat.getDrawable(context, R.drawable.notification_traffic)!!
        icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(
            icon.intrinsicWidth, icon.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        icon.draw(canvas)
        return bitmap
    }

    /**
     * Vibrate mode gives vibration and lights, silent mode gives lights only, and normal mode
     * gives lights plus the chosen ringtone. Any other mode sets nothing.
     */
    private fun appendSoundConfig(context: Context, notificationBuilder: NotificationCompat.Builder) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_VIBRATE -> notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            AudioManager.RINGER_MODE_SILENT -> notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS)
            AudioManager.RINGER_MODE_NORMAL -> {
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS)
                notificationBuilder.setSound(getNotificationRingtoneUri(context))
            }
        }
    }

    /**
     * Uses the ringtone URI saved in settings, or the system default notification sound when none
     * was saved.
     */
    private fun getNotificationRingtoneUri(context: Context): Uri {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val res = context.resources

        val ringtoneStr: String? = prefs.getString(
            res.getString(R.string.settings_ringtone),
            null
        )
        return if (ringtoneStr == null) {
            Settings.System.DEFAULT_NOTIFICATION_URI
        } else {
            Uri.parse(ringtoneStr)
        }
    }

    private fun getFollowedRouteCodes(context: Context): Set<String>? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getStringSet(
            context.getString(R.string.settings_trafficNotificationRoutes),
            null
        )
    }

    companion object {
        /**
         * Aims at the next 15:00 in local time. Seconds and milliseconds are zeroed in both the
         * current time and the target, so the delay works in whole minutes. At 14:20, the delay is
         * 40 minutes; at 15:00 or later, the target is 15:00 the next day.
         */
        fun schedule(context: Context) {
            val calendar = Calendar.getInstance()
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            val currentTimestampMillis = calendar.time.time

            // Using >= means a run at exactly 15:00 schedules the next day rather than a zero
            // delay.
            if (calendar[Calendar.HOUR_OF_DAY] >= 15) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            calendar[Calendar.HOUR_OF_DAY] = 15
            calendar[Calendar.MINUTE] = 0

            val desiredDate = calendar.time
            val desiredDateTimestampMillis = desiredDate.time

            val delta = desiredDateTimestampMillis - currentTimestampMillis
            // With a zero delta, the method logs a warning and returns without enqueuing anything.
            if (delta == 0L) {
                val deltaSeconds = TimeUnit.MILLISECONDS.toSeconds(delta)
                Timber.w("Schedule issue at $desiredDate (" + deltaSeconds + "s)")
                return
            }

            val deltaSeconds = TimeUnit.MILLISECONDS.toSeconds(delta)
            Timber.i("Schedule at $desiredDate (${deltaSeconds}s)")

            val request = OneTimeWorkRequest.Builder(DailyAlertsWorker::class.java)
                .setInitialDelay(delta, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE under one unique name keeps at most a single pending daily run, no matter
            // how often schedule is called.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "DailyAlertsWorker",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        fun cancel(context: Context) {
            Timber.i("Disable DailyAlertsWorker")
            // Cancels the same unique name that schedule uses, which stops the daily chain.
            WorkManager.getInstance(context).cancelUniqueWork("DailyAlertsWorker")
        }
    }
}
