/*
 * Turns a reminder broadcast into a notification for one stop's departure. The `create` method
 * builds the intent carrying route, direction and stop codes plus the departure time in epoch
 * milliseconds. `onReceive` checks that all four extras are present, then `onHandleScheduleIntent`
 * looks up the stop through `StopsDatabaseGateway` and builds a back stack of main, route and stop
 * screens. `showNotification` draws a round route-letter icon, picks lights, vibration or sound
 * from the ringer mode, and posts the notification under the stop id.
 */
package net.garvotia.reminders.system

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextPaint
import android.text.format.DateFormat

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import java.util.Date

import net.garvotia.R
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.PendingIntentCompat
import net.garvotia.home.ui.MainActivity
import net.garvotia.routes.ui.RouteActivity
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopActivity

import timber.log.Timber

class ReminderReceiver : BroadcastReceiver() {

    companion object {
        @JvmStatic
        fun create(context: Context, stop: Stop, schedule: Schedule): Intent {
            return Intent(context, ReminderReceiver::class.java).apply {
                putExtra("ReminderReceiver.ROUTE_CODE", stop.routeCode)
                putExtra("ReminderReceiver.DIRECTION_CODE", stop.directionCode)
                putExtra("ReminderReceiver.STOP_CODE", stop.stopCode)
                putExtra("ReminderReceiver.SCHEDULE", schedule.departure.time)

                // The action includes the stop code and the schedule's string form, so intents for
                // different stops or departures stay distinct when matched, since Intent equality
                // ignores extras.
                action = "ACTION_SHOW_SCHEDULE_${stop.stopCode}_$schedule"
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Timber.i("onReceive ${intent.action} / ${intent.extras}")

        // All four extras are required; a broadcast missing any of them is only logged and no
        // notification appears.
        if (intent.hasExtra("ReminderReceiver.SCHEDULE") && intent.hasExtra("ReminderReceiver.ROUTE_CODE") && intent.hasExtra(
                "ReminderReceiver.DIRECTION_CODE"
            ) && intent.hasExtra("ReminderReceiver.STOP_CODE")
        ) {
            onHandleScheduleIntent(context, intent)
        } else {
            Timber.w("Intent malformed.")
        }
    }

    private fun onHandleScheduleIntent(context: Context, intent: Intent) {
        // The current-time default is only a fallback, because `onReceive` has already checked
        // that the extra exists.
        val departureAtLabel = getDepartureAtLabel(
            context,
            Date(intent.getLongExtra("ReminderReceiver.SCHEDULE", System.currentTimeMillis()))
        )
        // These assertions throw if an extra is present but is not a String, because
        // `getStringExtra` then returns null.
        val routeCode = intent.getStringExtra("ReminderReceiver.ROUTE_CODE")!!
        val directionCode = intent.getStringExtra("ReminderReceiver.DIRECTION_CODE")!!
        val stopCode = intent.getStringExtra("ReminderReceiver.STOP_CODE")!!

        // If the stop is not found, the method returns without showing anything.
        StopsDatabaseGateway().getStop(routeCode, directionCode, stopCode)?.let { stop ->
            val stopIntent =
                StopActivity.create(context, stop).setAction("ACTION_SHOW_SCHEDULE_" + stop.routeId + "_" + directionCode + "_" + stop.stopId)

            // The order sets the back navigation: pressing back from the stop screen goes to the
            // route screen, then to the main screen.
            val stackBuilder = TaskStackBuilder.create(context)
                .addNextIntent(Intent(context, MainActivity::class.java))
                .addNextIntent(RouteActivity.create(context, routeCode))
                .addNextIntentWithParentStack(stopIntent)
            // `FLAG_CANCEL_CURRENT` cancels any earlier matching pending intent, so the new one
            // carries the current stop's intents. The request code 0 is the same for every
            // reminder.
            val resultPendingIntent = PendingIntentCompat.getPendingIntent(
                stackBuilder,
                0,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            // Throws if `PendingIntentCompat` returns null.
            showNotification(context, stop, departureAtLabel, resultPendingIntent!!)
        }

    }

    private fun showNotification(
        context: Context,
        stop: Stop,
        departureAtLabel: String,
        pendingIntent: PendingIntent,
    ) {
        val color = ContextCompat.getColor(context, R.color.acapulco)
        val largeIcon = getLargeIcon(context, stop.routeLetter, stop.backColor, stop.frontColor)

        val title = FormatUtils.formatWithDot(
            stop.routeLetter,
            FormatUtils.formatDirection(stop.name, stop.directionName)
        )

        // `3_reminders` is the channel id; on Android 8 and later the notification is only shown
        // if a channel with that id exists. Auto-cancel is off, so tapping the notification does
        // not dismiss it.
        val builder = NotificationCompat.Builder(context, "3_reminders")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSmallIcon(R.drawable.ic_bus_24dp)
            .setContentIntent(pendingIntent)
            .setContentText(departureAtLabel)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setAutoCancel(false)
            .setColor(color)
        appendSoundConfig(context, builder)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The stop id, converted to Int, is the notification id, so a later reminder for the same
        // stop replaces the earlier one.
        notificationManager.notify(stop.stopId.toInt(), builder.build())
    }

    private fun appendSoundConfig(context: Context, builder: NotificationCompat.Builder) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Silent mode gives lights only, vibrate mode gives lights and vibration, and normal mode
        // gives lights with the chosen sound but no vibration. Any other value leaves the defaults
        // unset.
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> {
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                builder.setSound(getNotificationRingtoneUri(context))
            }
        }
    }

    /**
     * Uses the system default notification sound when no ringtone preference is stored; otherwise
     * the stored string is parsed as given.
     */
    private fun getNotificationRingtoneUri(context: Context): Uri {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val ringtoneValue = sharedPreferences.getString(
            context.getString(R.string.settings_ringtone),
            null
        )
        return if (ringtoneValue == null) {
            Settings.System.DEFAULT_NOTIFICATION_URI
        } else {
            Uri.parse(ringtoneValue)
        }
    }

    /**
     * Formats the time using the device's 12- or 24-hour setting and inserts it into the
     * `format_departure_at` string.
     */
    private fun getDepartureAtLabel(context: Context, departure: Date): String {
        val dateFormat = DateFormat.getTimeFormat(context)
        return context.getString(
            R.string.format_departure_at,
            dateFormat.format(departure.time)
        )
    }

    /**
     * Draws the route letter in the front colour, centred on a circle filled with the back colour.
     * The circle's diameter is `notification_circle_size` and the square bitmap's side is
     * `notification_icon_size`.
     */
    private fun getLargeIcon(context: Context, text: String, backColor: Int, frontColor: Int): Bitmap {
        val res = context.resources
        val imageSize = res.getDimensionPixelSize(R.dimen.notification_icon_size)
        val circleSize = res.getDimensionPixelSize(R.dimen.notification_circle_size)
        val textSize = res.getDimensionPixelSize(R.dimen.notification_text_size).toFloat()

        val bounds = Rect(0, 0, imageSize, imageSize)
        // `ARGB_8888` keeps the area outside the circle transparent.
        val result = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(result)

        // Background filling paint
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        circlePaint.color = backColor

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            color = frontColor
            this.textSize = textSize
            isFakeBoldText = true
        }

        // Draw background circle
        canvas.drawCircle(
            bounds.centerX().toFloat(),
            bounds.centerY().toFloat(),
            circleSize / 2f,
            circlePaint
        )

        // `getTextBounds` gives the tight glyph height used for vertical centring, while
        // `measureText` gives the advance width used for horizontal centring.
        val textRect = Rect().apply {
            textPaint.getTextBounds(text, 0, text.length, this)
        }

        val textWidth = textPaint.measureText(text)
        // The baseline sits half the glyph height below the centre. For example, a 48 px icon with
        // a 14 px tall letter gets its baseline at 24 + 7 = 31, so the glyph spans about rows 17
        // to 31. This assumes the glyph has no descent below the baseline.
        val textHeight = textRect.height().toFloat()

        // Draw value
        canvas.drawText(
            text,
            bounds.centerX() - textWidth / 2f,
            bounds.centerY() + textHeight / 2f,
            textPaint
        )

        return result
    }

}
