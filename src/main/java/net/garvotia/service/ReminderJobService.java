/*
 * Turns a scheduled departure reminder into a notification for one bus stop. The static create
 * packs the route, direction and stop codes plus the departure time into an intent aimed at
 * ReminderService, which hands it back to enqueue here. When the job runs, onHandleWork checks the
 * extras, the stop is looked up again in the local database, and a notification is built. Tapping
 * it opens the stop screen with the main and route screens under it. The sound and vibration of
 * the notification follow the ringer mode, and its large icon is a circle drawn with the route
 * letter.
 */
package net.garvotia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

import net.garvotia.R;
import net.garvotia.activity.MainActivity;
import net.garvotia.activity.RouteActivity;
import net.garvotia.activity.StopActivity;
import net.garvotia.data.gateway.database.StopsDatabaseGateway;
import net.garvotia.data.model.Schedule;
import net.garvotia.data.model.Stop;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;

public class ReminderJobService extends JobIntentService {

    /**
     * Job id used by enqueue for this service's JobIntentService work queue.
     */
    public static final int JOB_ID = 3000;

    private static final String TAG = LogUtil.makeLogTag(ReminderJobService.class);

    /**
     * Builds the reminder intent from the stop's three codes and the departure time, which
     * onHandleWork later requires before it does anything.
     */
    public static Intent create(@NonNull final Context context, @NonNull final Stop stop,
                                @NonNull final Schedule schedule) {
        // The intent targets ReminderService, not this class; that service goes to the foreground
        // and then passes the same intent to enqueue.
        final Intent intent = new Intent(context, ReminderService.class);

        intent.putExtra("ReminderService.ROUTE_CODE", stop.getRouteCode());
        intent.putExtra("ReminderService.DIRECTION_CODE", stop.getDirectionCode());
        intent.putExtra("ReminderService.STOP_CODE", stop.getStopCode());
        // The departure is stored as epoch milliseconds and turned back into a Date in
        // onHandleScheduleIntent.
        intent.putExtra("ReminderService.SCHEDULE", schedule.getDeparture().getTime());

        // Extras are ignored when intents are compared, so the action, built from the stop code
        // and the schedule's string form, keeps reminders for different stops or departures apart.
        intent.setAction("ACTION_SHOW_SCHEDULE_" + stop.getStopCode() + "_" + schedule);
        return intent;
    }

    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, ReminderJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // All four extras are needed; if any is missing the work is logged and dropped, and no
        // notification is shown.
        if (!intent.hasExtra("ReminderService.SCHEDULE")
                || !intent.hasExtra("ReminderService.ROUTE_CODE")
                || !intent.hasExtra("ReminderService.DIRECTION_CODE")
                || !intent.hasExtra("ReminderService.STOP_CODE")) {
            Log.w(TAG, "Intent malformed.");
        } else {
            onHandleScheduleIntent(intent);
        }
    }

    private void onHandleScheduleIntent(@NonNull Intent intent) {
        final String formatDepartureAt = getDepartureAtLabel(new Date(intent.getLongExtra("ReminderService.SCHEDULE", System.currentTimeMillis())));

        final String routeCode = intent.getStringExtra("ReminderService.ROUTE_CODE");
        final String directionCode = intent.getStringExtra("ReminderService.DIRECTION_CODE");
        final String stopCode = intent.getStringExtra("ReminderService.STOP_CODE");

        final StopsDatabaseGateway stopsDatabaseGateway = new StopsDatabaseGateway();
        // Blocks until the lookup finishes; onHandleWork runs on JobIntentService's background
        // thread, so waiting here does not hold up the UI.
        final Optional<Stop> stopOpt = stopsDatabaseGateway.getStop(routeCode, directionCode, stopCode).blockingGet();

        // If the stop is not found for these codes, the reminder ends here without a notification.
        if (stopOpt.isEmpty()) {
            return;
        }
        final Stop stop = stopOpt.get();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        final Intent resultIntent = StopActivity.create(this.getApplicationContext(), stop);
        // The action carries the route id, direction and stop id so that the stop intent differs
        // from stop to stop.
        resultIntent.setAction("ACTION_SHOW_SCHEDULE_" + stop.getRouteId() + "_" + directionCode + "_" + stop.getStopId());
        // Back stack order is main screen, then the route screen, then the stop screen with any
        // parents declared for it, so Back from the stop walks up through the route.
        stackBuilder.addNextIntent(new Intent(this.getApplicationContext(), MainActivity.class));
        stackBuilder.addNextIntent(RouteActivity.create(this.getApplicationContext(), routeCode));
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // FLAG_CANCEL_CURRENT cancels a matching pending intent from an earlier reminder and makes
        // a new one that holds the current extras.
        final PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        showNotification(stop, formatDepartureAt, contentIntent);
    }

    private void showNotification(Stop stop, String formatDepartureAt, PendingIntent contentIntent) {
        final Resources res = this.getApplicationContext().getResources();

        final int colorAccent = ContextCompat.getColor(this.getApplicationContext(), R.color.acapulco);
        final Bitmap bitmap = getLargeIcon(stop.getRouteLetter(), stop.getBackColor(), stop.getFrontColor());
        final Bitmap wearBackground = BitmapFactory.decodeResource(res, R.drawable.wear_background);

        final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(wearBackground);
        final String title = FormatUtils.formatWithDot(stop.getRouteLetter(),
                FormatUtils.formatDirection(stop.getName(), stop.getDirectionName()));

        // Posted on the "3_reminders" channel; with auto cancel off, a tap opens the stop screen
        // but leaves the notification showing.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "3_reminders")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .extend(wearableExtender)
                .setContentIntent(contentIntent)
                .setContentText(formatDepartureAt)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setAutoCancel(false)
                .setColor(colorAccent);
        // Runs after the builder is set up, because it calls setDefaults and may add a sound.
        appendSoundConfig(builder);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The stop id is the notification id, so a new reminder for the same stop replaces the one
        // already showing.
        notificationManager.notify((int) stop.getStopId(), builder.build());
    }

    private void appendSoundConfig(NotificationCompat.Builder builder) {
        final Context context = getApplicationContext();
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent gives lights only, vibrate adds vibration, and normal adds the chosen sound. Any
        // other mode leaves the builder's defaults untouched.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                // The sound is set on its own rather than with DEFAULT_SOUND, so a ringtone picked
                // in the settings can be used.
                builder.setSound(getNotificationRingtoneUri());
                break;
            default:
                break;
        }
    }

    /**
     * @return the notification ringtone URI chosen in the app preferences, or the system default
     * notification sound if none was chosen
     */
    private Uri getNotificationRingtoneUri() {
        final Context context = getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String possibleUri = pref.getString(getString(R.string.settings_ringtone), null);

        final Uri soundUri;
        if (possibleUri == null) {
            // The user never chose a ringtone; assume the default notification sound is good enough
            soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else {
            soundUri = Uri.parse(possibleUri);
        }
        return soundUri;
    }

    private String getDepartureAtLabel(Date departure) {
        // DateFormat.getTimeFormat follows the device's 12 or 24 hour setting; only the time of
        // day goes into the label, not the date.
        return getString(R.string.format_departure_at, DateFormat.getTimeFormat(getApplicationContext()).format(departure.getTime()));
    }

    @NonNull
    private Bitmap getLargeIcon(@NonNull String label,
                                int backgroundColor,
                                int textColor) {
        final Resources res = getApplicationContext().getResources();

        // All three sizes come from dimension resources in pixels, so the icon scales with screen
        // density.
        final int width = res.getDimensionPixelSize(R.dimen.notification_icon_size);
        final int circleWidth = res.getDimensionPixelSize(R.dimen.notification_circle_size);
        final float textSize = res.getDimensionPixelSize(R.dimen.notification_text_size);

        // The bitmap is square, with width as both sides, and the circle and text are centred in
        // it.
        final Rect rect = new Rect(0, 0, width, width);

        // create the bitmap and canvas to draw on
        final Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Circle
        final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(backgroundColor);
        // Text
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);

        // Draw
        canvas.drawCircle(rect.centerX(), rect.centerY(), circleWidth / 2f, circlePaint);
        // measure text bounds
        final Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        // size of the text to draw
        final float xHeight = bounds.height();
        final float xWidth = paint.measureText(label);
        // draw text to the Canvas center
        canvas.drawText(label, rect.centerX() - (xWidth / 2), rect.centerY() + (xHeight / 2), paint);

        return bitmap;
    }
}
