/*
 * Turns one itinerary into a transport notification: first a text-only version, then the same
 * notification reposted with downloaded static-map images. Work reaches onHandleWork from intents
 * built by create or createReminder, which target ItineraryNotificationsService; that service
 * passes them to enqueue. onHandleWork loads the itinerary from the intent and picks between the
 * first-show path and the reminder path. Both paths share builders through
 * ItineraryNotificationsManager, keyed by itinerary id: the first-show path registers its builder,
 * and the reminder path reuses it and then clears it. The itinerary id also serves as the
 * notification id and as the PendingIntent request codes.
 */
package net.garvotia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.ItineraryDetailsActivity;
import net.garvotia.data.model.Itinerary;
import net.garvotia.helper.ItineraryTripReportHelper;
import net.garvotia.helper.StaticMapHelper;
import net.garvotia.manager.ItineraryNotificationsManager;
import net.garvotia.manager.LocalItineraryManager;
import net.garvotia.receiver.NotificationDeleteReceiver;
import net.garvotia.utils.CalendarUtils;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;

import org.apache.commons.io.IOUtils;

public class ItineraryNotificationJobService extends JobIntentService {

    private static final String TAG = LogUtil.makeLogTag(ItineraryNotificationJobService.class);

    /**
     * Carries the whole parcelable itinerary, so onHandleWork uses it directly without a load; the
     * IS_REMINDER extra is absent, so the first-show path runs.
     */
    public static Intent create(Context context, Itinerary itinerary) {
        Intent intent = new Intent(context, ItineraryNotificationsService.class);
        intent.putExtra("ItineraryNotificationsService.ITINERARY", itinerary);
        return intent;
    }

    /**
     * Carries only the id plus IS_REMINDER=true, so the itinerary is reloaded through
     * LocalItineraryManager when the work runs.
     */
    public static Intent createReminder(Context context, Itinerary itinerary) {
        Intent intent = new Intent(context, ItineraryNotificationsService.class);
        intent.putExtra("ItineraryNotificationsService.ITINERARY_ID", itinerary.getId());
        intent.putExtra("ItineraryNotificationsService.IS_REMINDER", true);
        return intent;
    }

    /**
     * JobIntentService requires the same job id on every enqueue for a given service class; 2000
     * is that fixed id.
     */
    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, ItineraryNotificationJobService.class, 2000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Itinerary itinerary = null;
        // The id extra is checked first, so an intent carrying both extras is resolved by loading
        // from local storage; a missing id reads as -1.
        if (intent.hasExtra("ItineraryNotificationsService.ITINERARY_ID")) {
            LocalItineraryManager manager = new LocalItineraryManager();
            int itineraryId = intent.getIntExtra("ItineraryNotificationsService.ITINERARY_ID", -1);
            itinerary = manager.loadItinerary(getApplicationContext(), itineraryId);
        }
        else if (intent.hasExtra("ItineraryNotificationsService.ITINERARY")) {
            itinerary = intent.getParcelableExtra("ItineraryNotificationsService.ITINERARY");
        }

        // Covers an intent with neither extra, or an id that the load could not resolve.
        if (itinerary == null) {
            Log.w(TAG, "No itinerary found.");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (intent.getBooleanExtra("ItineraryNotificationsService.IS_REMINDER", false)) {
            onHandleReminderIntent(itinerary, notificationManager);
        } else {
            onHandleIntent(itinerary, notificationManager);
        }
    }

    /**
     * Posts the notification in two steps so the user sees the itinerary before the slow map
     * downloads finish.
     */
    private void onHandleIntent(Itinerary itinerary, NotificationManager notificationManager) {
        int id = itinerary.getId();

        final ItineraryNotificationsManager itineraryNotificationsManager = new ItineraryNotificationsManager(getApplicationContext());

        NotificationCompat.Builder builder = createNotification(false);

        ItineraryTripReportHelper itineraryTripReportHelper = new ItineraryTripReportHelper(getApplicationContext());
        CharSequence tripReport = itineraryTripReportHelper.build(itinerary);

        Notification notification = appendItinerary(builder, itinerary, tripReport);
        notificationManager.notify(itinerary.getId(), notification);
        // Registering the builder lets a later reminder intent update this same notification
        // instead of rebuilding it.
        itineraryNotificationsManager.registerNotification(id, builder);

        StaticMapHelper mapHelper = buildMapHelper(itinerary);

        // Both downloads run on the work thread; either may return null on network or HTTP
        // failure.
        Bitmap bitmap = fetchMap(mapHelper);
        Bitmap wearBitmap = fetchWearMap(mapHelper);

        // The map is added only if the manager still lists this id after the downloads. If the
        // entry is gone by then, the notification is not reposted. A null wear bitmap alone does
        // not block this step.
        if (bitmap != null && itineraryNotificationsManager.contains(id)) {
            notification = appendMap(builder, bitmap, wearBitmap, tripReport);
            notificationManager.notify(itinerary.getId(), notification);
        }
    }

    /**
     * Reminders only escalate an itinerary that the manager still tracks; otherwise nothing is
     * shown.
     */
    private void onHandleReminderIntent(Itinerary itinerary, NotificationManager notificationManager) {
        int id = itinerary.getId();

        final ItineraryNotificationsManager itineraryNotificationsManager = new ItineraryNotificationsManager(getApplicationContext());

        if (!itineraryNotificationsManager.contains(id)) {
            return;
        }

        NotificationCompat.Builder builder = itineraryNotificationsManager.getNotificationBuilder(id);

        // With no stored builder, a fresh one is built on the reminder channel with sound, plus
        // the map if one downloads. If the download fails, the posting at 147 still shows the text
        // content.
        if (builder == null) {
            builder = createNotification(true);

            ItineraryTripReportHelper itineraryTripReportHelper = new ItineraryTripReportHelper(getApplicationContext());
            CharSequence tripReport = itineraryTripReportHelper.build(itinerary);

            Notification notification = appendItinerary(builder, itinerary, tripReport);

            StaticMapHelper mapHelper = buildMapHelper(itinerary);
            Bitmap bitmap = fetchMap(mapHelper);
            Bitmap wearBitmap = fetchWearMap(mapHelper);

            if (bitmap != null) {
                notification = appendMap(builder, bitmap, wearBitmap, tripReport);
                notificationManager.notify(itinerary.getId(), notification);
            }
        }

        // These three steps apply on both branches, turning a stored quiet builder into an
        // alerting one on the reminders channel.
        builder.setChannelId("3_reminders");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        appendSoundConfig(builder);
        notificationManager.notify(itinerary.getId(), builder.build());
        // The builder is cleared after alerting, so a repeated reminder for the same id falls into
        // the rebuild branch.
        itineraryNotificationsManager.clearNotificationBuilder(id);
    }

    /**
     * The flag picks the whole profile: true gives channel "3_reminders", high priority and sound
     * settings; false gives "6_sticky_reminders" at minimum priority with no sound setup.
     */
    private NotificationCompat.Builder createNotification(boolean hasRingtone) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), hasRingtone ? "3_reminders" : "6_sticky_reminders")
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setPriority(hasRingtone ? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN)
                .setColor(ContextCompat.getColor(this, R.color.acapulco))
                .setSmallIcon(R.drawable.ic_stat_navigation)
                .setOnlyAlertOnce(false);

        if (hasRingtone) {
            appendSoundConfig(builder);
        }

        return builder;
    }

    private Notification appendItinerary(NotificationCompat.Builder builder, Itinerary itinerary, CharSequence tripReport) {
        Intent intent = ItineraryDetailsActivity.createIntent(getApplicationContext(), itinerary);
        // Using the itinerary id as request code keeps each itinerary's PendingIntent separate,
        // and FLAG_CANCEL_CURRENT replaces any earlier one for that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, itinerary.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent deleteIntent = NotificationDeleteReceiver.create(ItineraryNotificationJobService.this, 0, itinerary.getId());
        // The delete broadcast is also keyed by itinerary id, so dismissing one itinerary's
        // notification does not share a PendingIntent with another.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(ItineraryNotificationJobService.this, itinerary.getId(), deleteIntent, 0);

        Bitmap itinBackground = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(itinBackground);

        // Destination
        String destination = itinerary.getDestination();

        // Date(s)
        String formattedStartDate;
        String formattedEndDate;
        // Shows as little date as needed. A trip today gives times only for both ends. A later
        // trip on one day gives date and time for the start and the time only for the end. A trip
        // that spans days shows the date on both ends.
        if (DateUtils.isToday(itinerary.getStartTime())) {
            formattedStartDate = DateUtils.formatDateTime(getApplicationContext(), itinerary.getStartTime(), DateUtils.FORMAT_SHOW_TIME);
            formattedEndDate = DateUtils.formatDateTime(getApplicationContext(), itinerary.getEndTime(), DateUtils.FORMAT_SHOW_TIME);
        } else {
            formattedStartDate = DateUtils.formatDateTime(getApplicationContext(), itinerary.getStartTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            if (CalendarUtils.isSameDay(itinerary.getStartTime(), itinerary.getEndTime())) {
                formattedEndDate = DateUtils.formatDateTime(getApplicationContext(), itinerary.getEndTime(), DateUtils.FORMAT_SHOW_TIME);
            } else {
                formattedEndDate = DateUtils.formatDateTime(getApplicationContext(), itinerary.getEndTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
            }
        }
        // The two formatted parts become the one-line content text under the destination title.
        String startEnd = FormatUtils.formatWithArrow(formattedStartDate, formattedEndDate);

        // Report
        Notification textPage = new NotificationCompat.Builder(this, "6_sticky_reminders")
                .setContentText(tripReport)
                .build();
        // The trip report goes on its own wearable page, while the phone content text keeps only
        // the time range.
        wearableExtender.addPage(textPage);

        // Bind all.
        builder.setDeleteIntent(deletePendingIntent)
                .setContentIntent(pendingIntent)
                .extend(wearableExtender)
                .setContentText(startEnd)
                .setContentTitle(destination)
                .setTicker(destination);

        return builder.build();
    }

    /**
     * bigPicture is the 400x200 phone map and bitmap is the 400x400 wear map; the report text is
     * repeated on the first wearable page.
     */
    private Notification appendMap(NotificationCompat.Builder builder, Bitmap bigPicture, Bitmap bitmap, CharSequence contextText) {

        final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                .bigPicture(bigPicture);

        Notification pageWithMap = new NotificationCompat.Builder(this, "6_sticky_reminders")
                .extend(new NotificationCompat.WearableExtender().setBackground(bitmap))
                .setContentText(contextText)
                .build();

        // A second page with only the map background lets the wearable show the map without text
        // over it.
        Notification pageWithMapWithoutContent = new NotificationCompat.Builder(this, "6_sticky_reminders")
                .extend(new NotificationCompat.WearableExtender()
                        .setBackground(bitmap)
                        .setHintShowBackgroundOnly(true))
                .build();

        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(background)
                .addPage(pageWithMap)
                .addPage(pageWithMapWithoutContent);

        // extend is called again on a builder that already holds the itinerary's wearable pages
        // from appendItinerary.
        builder.extend(wearableExtender)
                .setStyle(style);

        return builder.build();
    }

    /**
     * Sets alert defaults from the current ringer mode: lights and the chosen ringtone in normal
     * mode, vibration plus lights in vibrate mode, and lights only in silent mode. setDefaults
     * replaces earlier default flags. Any other mode value leaves the builder unchanged.
     */
    private void appendSoundConfig(NotificationCompat.Builder builder) {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL: {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                builder.setSound(getNotificationRingtoneUri());
                break;
            }
            case AudioManager.RINGER_MODE_VIBRATE: {
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                break;
            }
            case AudioManager.RINGER_MODE_SILENT: {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                break;
            }
        }
    }

    private Uri getNotificationRingtoneUri() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String ringtone = prefs.getString(getString(R.string.settings_ringtone), null);

        final Uri uri;
        // With no stored preference, the system default notification sound is used; any stored
        // string is parsed as a URI as-is.
        if (ringtone == null) {
            uri = Settings.System.DEFAULT_NOTIFICATION_URI;
        } else {
            uri = Uri.parse(ringtone);
        }
        return uri;
    }

    /**
     * An itinerary with no legs returns a helper with neither legs nor a destination set.
     */
    private StaticMapHelper buildMapHelper(Itinerary itinerary) {
        final StaticMapHelper mapHelper = new StaticMapHelper(getApplicationContext());
        List<Itinerary.Leg> legs = itinerary.getLegs();
        if (legs.isEmpty()) {
            return mapHelper;
        }

        for (Itinerary.Leg leg : legs) {
            // WAIT legs are left off the map, but the destination below still comes from the last
            // leg even if it is a WAIT leg.
            if ("WAIT".equals(leg.getMode())) {
                continue;
            }

            mapHelper.addLeg(leg.getRouteColor(), leg.getLegGeometry().getPoints());
        }

        Itinerary.Place to = legs.get(legs.size() - 1).getTo();
        mapHelper.setDestination(new LatLng(to.getLat(), to.getLon()));

        return mapHelper;
    }

    private Bitmap fetchWearMap(StaticMapHelper mapHelper) {
        // Wear map: square 400x400 with the flag false; the phone map below is 400x200 with the
        // flag true.
        Uri uri = mapHelper.getMapUri(400, 400, false);
        return downloadBitmap(uri);
    }

    private Bitmap fetchMap(StaticMapHelper mapHelper) {
        Uri uri = mapHelper.getMapUri(400, 200, true);
        return downloadBitmap(uri);
    }

    /**
     * Returns null on any failure, including a non-200 response or an exception; decodeStream can
     * also return null for data it cannot decode.
     */
    private Bitmap downloadBitmap(Uri uri) {

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(uri.toString());
            urlConnection = (HttpURLConnection) url.openConnection();

            // Any status other than 200, redirects included, leaves the stream null, so the method
            // falls through and returns null.
            if (urlConnection.getResponseCode() == 200) { //Status OK
                inputStream = urlConnection.getInputStream();
            }

            if (inputStream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                return bitmap;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            IOUtils.closeQuietly(inputStream);
        }

        return null;
    }
}
