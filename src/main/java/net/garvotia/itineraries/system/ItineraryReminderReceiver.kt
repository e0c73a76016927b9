/*
 * Turns broadcast intents into itinerary notifications in two phases. An intent from create
 * carries a parcelled itinerary. It posts a minimum-priority notification on the sticky channel
 * and hands its builder to ItineraryNotificationsManager, keyed by itinerary id. An intent from
 * createReminder carries only the id, reloads the itinerary and re-posts under the same
 * notification id. That re-post uses the reminders channel, high priority and ringer-dependent
 * sound, reusing the stored builder when one exists and clearing it afterwards. A reminder is
 * dropped unless the manager's contains check passes for the id.
 */
package net.garvotia.itineraries.system

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.format.DateUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import net.garvotia.R
import net.garvotia.core.domain.CalendarUtils
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.core.system.NotificationDeleteReceiver
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.domain.ItineraryNotificationsManager
import net.garvotia.itineraries.domain.ItineraryTripReportHelper
import net.garvotia.itineraries.domain.LocalItineraryManager
import net.garvotia.itineraries.ui.ItineraryDetailsActivity

import timber.log.Timber

class ItineraryReminderReceiver : BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        Timber.d("onHandleIntent ${intent.action} / ${intent.extras}")

        // The id extra is checked first, so a reminder intent always reloads the itinerary from
        // local storage rather than using a parcelled copy.
        val itinerary = when {
            intent.hasExtra(ITINERARY_ID) -> {
                val itineraryId: Int = intent.getIntExtra(ITINERARY_ID, -1)
                LocalItineraryManager.loadItinerary(context, itineraryId)
            }
            intent.hasExtra(ITINERARY) -> {
                intent.getParcelableExtra<Itinerary>(ITINERARY)
            }
            else -> null
        }

        if (itinerary == null) {
            Timber.w("No itinerary found")
            return
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Defaults to false, so intents built by create, which never set this extra, take the
        // non-reminder path.
        val isReminder = intent.getBooleanExtra(IS_REMINDER, false)

        if (isReminder) {
            onHandleReminderIntent(context, itinerary, notificationManager)
        } else {
            onHandleIntent(context, itinerary, notificationManager)
        }
    }

    private fun onHandleIntent(
        context: Context,
        itinerary: Itinerary,
        manager: NotificationManager,
    ) {
        Timber.d("onHandleIntent $itinerary")
        val itineraryNotifications = ItineraryNotificationsManager(context)
        val notificationBuilder = createNotification(context = context, isReminder = false)
        val content = ItineraryTripReportHelper(context).build(itinerary)

        val notification = appendItinerary(context, notificationBuilder, itinerary, content)
        // The itinerary id doubles as the notification id, so a later reminder for the same
        // itinerary replaces this notification instead of adding a second one.
        manager.notify(itinerary.id, notification)
        // The builder, which already holds the title, text and intents, is kept so the reminder
        // phase can re-post the same content with louder settings.
        itineraryNotifications.registerNotification(itinerary.id, notificationBuilder)
    }

    private fun onHandleReminderIntent(
        context: Context,
        itinerary: Itinerary,
        manager: NotificationManager,
    ) {
        Timber.d("onHandleReminderIntent $itinerary")

        val id = itinerary.id
        val itineraryNotifications = ItineraryNotificationsManager(context)
        if (!itineraryNotifications.contains(id)) {
            Timber.w("No notification found for reminder $id")
            return
        }

        // When no builder is held, a fresh one is built on the reminders channel with full
        // content, so the reminder still shows title, text and tap and delete actions.
        var notificationBuilder = itineraryNotifications.getNotificationBuilder(id)
        if (notificationBuilder == null) {
            notificationBuilder = createNotification(context, isReminder = true)

            val content = ItineraryTripReportHelper(context).build(itinerary)
            appendItinerary(context, notificationBuilder, itinerary, content)
        }

        // A kept builder is on the quiet sticky channel, where priority and sound are ignored.
        notificationBuilder.setChannelId("3_reminders")
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        // A kept builder was created with isReminder false and never got sound settings, so they
        // are applied here before posting.
        appendSoundConfig(context, notificationBuilder)
        manager.notify(itinerary.id, notificationBuilder.build())

        // Releases the stored builder once the reminder has been posted.
        itineraryNotifications.clearNotificationBuilder(id)
    }

    /**
     * The flag picks the channel and priority: true gives "3_reminders", PRIORITY_HIGH and sound
     * settings; false gives "6_sticky_reminders" and PRIORITY_MIN. With setOnlyAlertOnce(false),
     * re-notifying under the same id can alert again.
     */
    private fun createNotification(context: Context, isReminder: Boolean): NotificationCompat.Builder {
        Timber.d("createNotification (isReminder : $isReminder)")
        val notificationBuilder =
            NotificationCompat.Builder(
                context,
                if (isReminder) "3_reminders" else "6_sticky_reminders"
            )
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setPriority(
                    if (isReminder) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_MIN,
                )
                .setColor(ContextCompat.getColor(context, R.color.acapulco))
                .setSmallIcon(R.drawable.ic_stat_navigation)
                .setOnlyAlertOnce(false)

        if (isReminder) {
            appendSoundConfig(context, notificationBuilder)
        }

        return notificationBuilder
    }

    /**
     * Mutates the passed builder as well as returning a built notification, so the caller's
     * builder keeps the intents and texts for later reuse.
     */
    private fun appendItinerary(
        context: Context,
        notificationBuilder: NotificationCompat.Builder,
        itinerary: Itinerary,
        content: CharSequence,
    ): Notification {
        Timber.d("appendItinerary ($itinerary, $content)")
        val itineraryDetailsIntent =
            ItineraryDetailsActivity.createIntent(context, itinerary)
        // Using the itinerary id as request code gives each itinerary its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an older one with the same id, so the extras always match
        // this itinerary.
        val itineraryDetailsPendingIntent =
            PendingIntentCompat.getActivity(
                context,
                itinerary.id,
                itineraryDetailsIntent,
                PendingIntent.FLAG_CANCEL_CURRENT,
            )

        val deleteIntent = NotificationDeleteReceiver.create(
            context,
            0,
            itinerary.id,
        )

        val deletePendingIntent = PendingIntentCompat.getBroadcast(
            context,
            itinerary.id,
            deleteIntent,
            0,
        )

        val destination = itinerary.destination
        val startDateText: String
        val endDateText: String
        // Example: a trip starting today at 09:00 and ending 17:00 shows times only. A trip
        // starting tomorrow shows the start date and time, and the end as a bare time if it falls
        // on the same day, otherwise as date and time. A trip starting today but ending on another
        // day still shows only the end time.
        if (DateUtils.isToday(itinerary.startTime)) {
            startDateText =
                DateUtils.formatDateTime(context, itinerary.startTime, DateUtils.FORMAT_SHOW_TIME)
            endDateText =
                DateUtils.formatDateTime(context, itinerary.endTime, DateUtils.FORMAT_SHOW_TIME)
        } else {
            startDateText = DateUtils.formatDateTime(
                context,
                itinerary.startTime,
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE,
            )

            endDateText = if (CalendarUtils.isSameDay(itinerary.startTime, itinerary.endTime)) {
                DateUtils.formatDateTime(context, itinerary.endTime, DateUtils.FORMAT_SHOW_TIME)
            } else {
                DateUtils.formatDateTime(
                    context,
                    itinerary.endTime,
                    DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE,
                )
            }
        }

        val departureText = FormatUtils.formatWithArrow(
            startDateText,
            endDateText,
        )

        // The destination serves as both title and ticker text; the time range becomes the body.
        notificationBuilder
            .setDeleteIntent(deletePendingIntent)
            .setContentIntent(itineraryDetailsPendingIntent)
            .setContentText(departureText)
            .setContentTitle(destination)
            .setTicker(destination)

        return notificationBuilder.build()
    }

    private fun appendSoundConfig(
        context: Context,
        notificationBuilder: NotificationCompat.Builder,
    ) {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ringerMode = audioManager.ringerMode
        // Silent allows lights only, and vibrate allows vibration plus lights. Normal allows
        // lights and the chosen ringtone. Any other mode leaves the builder's defaults unchanged.
        when (ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> notificationBuilder.setDefaults(
                Notification.DEFAULT_LIGHTS,
            )
            AudioManager.RINGER_MODE_VIBRATE -> notificationBuilder.setDefaults(
                Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS,
            )
            AudioManager.RINGER_MODE_NORMAL -> {
                notificationBuilder.setDefaults(
                    Notification.DEFAULT_LIGHTS,
                )
                notificationBuilder.setSound(getNotificationRingtoneUri(context))
            }
        }
    }

    private fun getNotificationRingtoneUri(context: Context): Uri {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val ringtone =
            sharedPreferences.getString(context.getString(R.string.settings_ringtone), null)
        // Uses the ringtone stored under the settings key when present, otherwise the system
        // default notification sound.
        return ringtone?.toUri() ?: Settings.System.DEFAULT_NOTIFICATION_URI
    }

    companion object {

        /**
         * These keys are shared by the factory methods and onReceive, so both sides must use the
         * same strings.
         */
        private const val ITINERARY = "ItineraryNotificationsService.ITINERARY"
        private const val ITINERARY_ID = "ItineraryNotificationsService.ITINERARY_ID"
        private const val IS_REMINDER = "ItineraryNotificationsService.IS_REMINDER"

        fun create(context: Context, itinerary: Itinerary): Intent {
            val intent = Intent(context, ItineraryReminderReceiver::class.java).apply {
                putExtra(ITINERARY, itinerary)
                // Intent matching for PendingIntents ignores extras, so putting the id in the
                // action keeps each itinerary's intent distinct. Both factories give the same
                // action for one itinerary.
                action = "ACTION_ITINERARY_REMINDER_${itinerary.id}"
            }
            return intent
        }

        fun createReminder(context: Context, itinerary: Itinerary): Intent {
            val intent = Intent(context, ItineraryReminderReceiver::class.java).apply {
                putExtra(ITINERARY_ID, itinerary.id)
                putExtra(IS_REMINDER, true)
                action = "ACTION_ITINERARY_REMINDER_${itinerary.id}"
            }
            return intent
        }

    }
}
