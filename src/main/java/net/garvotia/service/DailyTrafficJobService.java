/*
 * Builds notifications about traffic disruptions that start or end tomorrow on the routes the user
 * follows. onHandleWork records the run, prepares the icon, color and formatters in fields, then
 * asks TrafficsRepository for forecasts; the success callback hands the list to showNotifications.
 * That method splits the list into items starting tomorrow and items ending tomorrow. From Android
 * N on it posts one notification per non-empty group plus a group summary; on older versions it
 * posts one combined inbox notification. Every notification comes from buildNotification, which
 * applies the shared channel, group, tap intent and ringer-dependent sound settings.
 */
package net.garvotia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.util.Log;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import net.garvotia.R;
import net.garvotia.activity.DailyTrafficActivity;
import net.garvotia.data.model.Traffic;
import net.garvotia.data.repository.TrafficsRepository;
import net.garvotia.formatter.NotificationRoutesTitleFormatter;
import net.garvotia.formatter.NotificationTextFormatter;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.CalendarUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;
import net.garvotia.utils.QueryUtils;

public class DailyTrafficJobService extends JobIntentService {

    private static final String TAG = LogUtil.makeLogTag(DailyTrafficJobService.class);

    /**
     * Per-group item cap in the combined pre-N notification, where both groups share one inbox.
     */
    public static final int MAX_FORECAST_LINES_SHORT = 2;
    /**
     * Per-group item cap when each group gets its own notification on Android N and later.
     */
    public static final int MAX_FORECAST_LINES_LONG = 6;

    /**
     * Set on every notification from buildNotification so the system can bundle them under the
     * summary.
     */
    public static final String GROUP_KEY = "daily_traffic";

    /**
     * These four fields are filled at the start of onHandleWork and read later by the notification
     * builders, so nothing may build a notification before they are set.
     */
    private NotificationTextFormatter mNotificationTextFormatter;
    private NotificationRoutesTitleFormatter mNotificationRoutesTitleFormatter;
    private int mNotificationColor;
    private Bitmap mDefaultIcon;

    public static void enqueue(@NonNull final Context context) {
        // JobIntentService expects one fixed job id per service class, so 1000 is reused on every
        // enqueue.
        final int jobId = 1000;
        DailyTrafficJobService.enqueueWork(context, DailyTrafficJobService.class, jobId, new Intent());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // The run is recorded before any network work, so it is logged even if the forecast
        // request fails.
        PrefUtils.logDailyTrafficLastExecution(this);

        mDefaultIcon = getDefaultIcon();
        mNotificationColor = ContextCompat.getColor(this, R.color.acapulco);
        mNotificationTextFormatter = new NotificationTextFormatter(this);
        mNotificationRoutesTitleFormatter = new NotificationRoutesTitleFormatter(this);

        // The followed route codes from preferences are joined with commas into the single
        // argument the repository query takes.
        String lineNums = QueryUtils.join(",", getFollowedRouteCodes());
        // Success goes to showNotifications; errors are only logged, so a failed fetch posts
        // nothing.
        new TrafficsRepository().getForecastsForDailyTraffic(lineNums)
                .subscribe(new DisposableSingleObserver<List<Traffic>>() {
                    @Override
                    public void onSuccess(final List<Traffic> trafficList) {
                        showNotifications(trafficList);
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    private void showNotifications(final List<Traffic> trafficList) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Both filters scan the full list, so an item that starts and ends tomorrow lands in both
        // lists.
        List<Traffic> startingPerturbationList = filterStartingPerturbations(trafficList);
        List<Traffic> endingPerturbationList = filterEndingPerturbations(trafficList);

        int countStarting = startingPerturbationList.size();
        int countEnding = endingPerturbationList.size();
        // Nothing starting or ending tomorrow means no notification and no analytics event.
        if (countStarting == 0 && countEnding == 0) {
            return;
        }

        final Resources res = getResources();
        // The count is passed twice: once to choose the plural form and once as the format
        // argument that fills the text.
        CharSequence startTitle = mNotificationTextFormatter.formatTitle(
                res.getQuantityString(R.plurals.ui_dailyTraffic_notification_start_title, countStarting, countStarting)
        );
        CharSequence endTitle = mNotificationTextFormatter.formatTitle(
                res.getQuantityString(R.plurals.ui_dailyTraffic_notification_end_title, countEnding, countEnding)
        );

        // Grouped notifications are only shown separately from Android N on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (countStarting > 0) {
                // Ids 5 and 6 keep the starting and ending notifications apart so one does not
                // replace the other.
                showNotification(startingPerturbationList, startTitle, 5, notificationManager);
            }
            if (countEnding > 0) {
                showNotification(endingPerturbationList, endTitle, 6, notificationManager);
            }

            // The summary carries no items; with GROUP_ALERT_SUMMARY set in buildNotification, it
            // is the one that sounds or vibrates.
            Notification group = buildNotification()
                    .setContentTitle(getString(R.string.ui_nav_traffic_information))
                    .setGroupSummary(true)
                    .build();

            // Id 4 keeps the summary distinct from the two group members.
            notificationManager.notify(4, group);
        } else {
            // Before N everything goes into one notification under id 5.
            showNotification(startingPerturbationList, endingPerturbationList, countStarting, countEnding, startTitle, endTitle, notificationManager);
        }

        // Logged only after at least one notification was posted.
        AnswerUtils.logDailyTrafficDisplayed();
    }

    private void showNotification(@NonNull final List<Traffic> startingPerturbationList,
                                  @NonNull final List<Traffic> endingPerturbationList,
                                  final int countStarting,
                                  final int countEnding,
                                  @NonNull CharSequence startTitle,
                                  @NonNull CharSequence endTitle,
                                  @NonNull final NotificationManager notificationManager) {
        // The collapsed text joins the non-empty titles: both groups give "<start title>, <end
        // title>", one group gives only its own title.
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
        if (countStarting > 0) {
            spannableBuilder.append(startTitle);
        }
        if (countStarting > 0 && countEnding > 0) {
            spannableBuilder.append(", ");
        }
        if (countEnding > 0) {
            spannableBuilder.append(endTitle);
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        // Each group is cut to two items so both fit in one inbox together with their headers and
        // any "more" lines.
        int maxLines = MAX_FORECAST_LINES_SHORT;

        if (countStarting > 0) {
            // Each group's header goes in before its lines, and items get bullets to set them
            // apart from the headers; the first line returned by appendContent is not needed
            // because the collapsed text is already built.
            style.addLine(startTitle);
            appendContent(startingPerturbationList, style, maxLines, true);
        }
        if (countEnding > 0) {
            style.addLine(endTitle);
            appendContent(endingPerturbationList, style, maxLines, true);
        }

        Notification notification = buildNotification()
                .setContentTitle(getString(R.string.ui_nav_traffic_information))
                .setContentText(spannableBuilder)
                .setStyle(style)
                .build();

        notificationManager.notify(5, notification);
    }

    private void showNotification(@NonNull final List<Traffic> perturbationList,
                                  @NonNull final CharSequence title,
                                  final int id,
                                  @NonNull final NotificationManager notificationManager) {

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        int maxLines = MAX_FORECAST_LINES_LONG;

        // The first visible item doubles as the collapsed text under the title; it is null if
        // every item formatted to null.
        CharSequence content = appendContent(perturbationList, style, maxLines, false);

        Notification notification = buildNotification()
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(style)
                .build();

        notificationManager.notify(id, notification);
    }

    /**
     * Adds up to linesMax lines to the style, followed by a "more" line if needed.
     *
     * @return the first added line, or null if none
     */
    @Nullable
    private CharSequence appendContent(@NonNull final List<Traffic> perturbationList,
                                            @NonNull final NotificationCompat.InboxStyle style,
                                            final int linesMax,
                                            final boolean addBullet) {
        CharSequence base = null;

        ListIterator<Traffic> iterator = perturbationList.listIterator();
        // nextIndex counts items consumed, including those whose text was null, so linesMax bounds
        // list positions rather than lines actually added.
        while (iterator.hasNext() && iterator.nextIndex() < linesMax) {
            Traffic traffic = iterator.next();
            CharSequence text = getContent(traffic, addBullet);
            if (text != null) {
                if (base == null) {
                    base = text;
                }
                style.addLine(text);
            }

            // After the last allowed item, a "more" line reports how many remain. Example: 5 items
            // with linesMax 2 add items 0 and 1; nextIndex is then 2 with items left, so the line
            // shows 5 - 2 = 3, and the loop condition stops there.
            if (iterator.hasNext() && iterator.nextIndex() >= linesMax) {
                style.addLine(getString(R.string.ui_dailyTraffic_notification_more, perturbationList.size() - linesMax));
            }
        }
        return base;
    }

    @NonNull
    private List<Traffic> filterStartingPerturbations(@NonNull final List<Traffic> trafficList) {
        List<Traffic> perturbations = new ArrayList<>();

        // Tomorrow is taken from the device clock at each call; an item qualifies when isSameDay
        // matches its dateStart against it.
        final Date date = CalendarUtils.addDay(new Date(), 1);

        for (Traffic traffic : trafficList) {
            if (CalendarUtils.isSameDay(traffic.dateStart, date)) {
                perturbations.add(traffic);
            }
        }

        return perturbations;
    }

    @NonNull
    private List<Traffic> filterEndingPerturbations(@NonNull final List<Traffic> trafficList) {
        List<Traffic> perturbations = new ArrayList<>();

        // Same rule as the starting filter, applied to dateEnd.
        final Date date = CalendarUtils.addDay(new Date(), 1);

        for (Traffic traffic : trafficList) {
            if (CalendarUtils.isSameDay(traffic.dateEnd, date)) {
                perturbations.add(traffic);
            }
        }

        return perturbations;
    }

    @NonNull
    private NotificationCompat.Builder buildNotification() {
        Intent intent = new Intent(getApplicationContext(), DailyTrafficActivity.class);
        // Tapping any of these notifications opens DailyTrafficActivity; every call builds the
        // intent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        // All notifications use channel "2_daily_traffic", and auto-cancel removes each one on
        // tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "2_daily_traffic")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .setContentIntent(pi)
                .setLargeIcon(mDefaultIcon)
                .setColor(mNotificationColor)
                .setAutoCancel(true)
                .setGroup(GROUP_KEY);

        // Sound and vibration defaults are applied last, from the ringer mode at build time.
        appendSoundConfig(builder);
        return builder;
    }

    /**
     * Renders the notification drawable at its intrinsic size into an ARGB_8888 bitmap, because
     * setLargeIcon takes a Bitmap; bounds are set first so the drawing covers the whole bitmap.
     */
    private Bitmap getDefaultIcon() {
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.notification_traffic);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    private void appendSoundConfig(@NonNull final NotificationCompat.Builder builder) {
        final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Silent gets lights only, vibrate adds the default vibration, and normal adds lights and
        // the chosen ringtone; any other mode leaves the defaults untouched.
        switch (audioManager.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT:
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                builder.setSound(getNotificationRingtoneUri());
                break;
            default:
                break;
        }
    }

    private Uri getNotificationRingtoneUri() {
        final String ringtonePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.settings_ringtone), null);
        // A missing preference falls back to the system default notification sound; any stored
        // string is parsed as a URI as is.
        return ringtonePref == null ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ringtonePref);
    }

    @Nullable
    private Set<String> getFollowedRouteCodes() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns null when no route selection was ever saved.
        return preferences.getStringSet(getString(R.string.settings_trafficNotificationRoutes), null);
    }

    @Nullable
    private CharSequence getContent(@NonNull final Traffic traffic, final boolean addBullet) {
        String targets = mNotificationRoutesTitleFormatter.format(traffic.targets);
        if (addBullet) {
            // The bullet is prefixed before formatting, so it becomes part of the route text
            // passed to formatTitle.
            targets = "• " + targets;
        }
        return mNotificationTextFormatter.formatTitle(targets, traffic.title);
    }
}
