/*
 * Posts a traffic-alert notification under one fixed id, so each new post replaces the last one.
 * showNotification(Context, Traffic) does nothing while a snooze date lies in the future.
 * Otherwise it fetches the unread instant traffics for the routes chosen in settings and, on the
 * computation scheduler, picks a large icon: a drawn route badge when the traffic has exactly one
 * target, a downloaded source picture when one is set, or a default icon. The last overload builds
 * either an inbox summary of every unread traffic or a single big-text notification.
 * clearNotifications marks everything read and removes the notification.
 */
package net.garvotia.manager;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.squareup.picasso.Picasso;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.garvotia.R;
import net.garvotia.activity.MainActivity;
import net.garvotia.activity.TrafficSnoozeActivity;
import net.garvotia.data.model.Traffic;
import net.garvotia.data.model.TrafficTarget;
import net.garvotia.data.repository.TrafficsRepository;
import net.garvotia.drawable.RouteDrawable;
import net.garvotia.helper.StateHelper;
import net.garvotia.receiver.NotificationDeleteReceiver;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.NaoNotificationBuilder;
import net.garvotia.utils.QueryUtils;

/**
 * Building class for Traffic notifications.
 */
public class TrafficNotificationsManager {

    private final static String TAG = LogUtil.makeLogTag(TrafficNotificationsManager.class);

    /**
     * Used both to fetch unread traffics and to mark them all read.
     */
    private TrafficsRepository mTrafficsRepository;
    private Context mContext;

    public TrafficNotificationsManager(final Context context) {
        mContext = context;
        mTrafficsRepository = new TrafficsRepository();
    }

    /**
     * Marking as read runs on the io scheduler and only logs failures; the cancel below does not
     * wait for it, so the notification can disappear before the repository update finishes.
     */
    public void clearNotifications() {
        mTrafficsRepository.markAllAsRead()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> {
                            //Do nothing
                        },
                        e -> Log.e(TAG, e.getMessage(), e)
                );

        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // 3 is the id that the last showNotification overload posts under, so this removes
        // whichever traffic notification is showing.
        notificationManager.cancel(3);
    }

    /**
     * The traffic passed in supplies title, text and icon; the unread list fetched here only
     * decides whether a summary replaces it. Example: a snooze date one hour ahead is greater than
     * the current time, so the method returns without showing anything.
     */
    public void showNotification(final Context context, final Traffic traffic) {
        final StateHelper stateHelper = new StateHelper(mContext);
        final long trafficSnoozeDate = stateHelper.getTrafficSnoozeDate();
        if (trafficSnoozeDate > System.currentTimeMillis()) {
            return;
        }

        // The followed routes are a string-set preference joined with commas into one filter
        // argument; the set is null when the preference has never been saved.
        final String followedRouteCodes = QueryUtils.join(",", getFollowedRouteCodes());
        // Results are observed on the computation scheduler rather than the main thread because
        // the icon step can block on a network image load.
        mTrafficsRepository.getUnreadInstantTraffics(followedRouteCodes)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new DisposableSingleObserver<List<Traffic>>() {
                    @Override
                    public void onSuccess(List<Traffic> trafficNonLus) {
                        showNotification(context, traffic, trafficNonLus);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    private Set<String> getFollowedRouteCodes() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getStringSet(mContext.getString(R.string.settings_trafficNotificationRoutes), null);
    }

    /**
     * Chooses the large icon and the title style. Exactly one target gives a route badge and the
     * full title from getTitle. Otherwise the source label is the title, with the source picture
     * as the icon when one is set. A failed download still posts the notification without a
     * picture and logs the error.
     */
    private void showNotification(final Context context, final Traffic traffic, final List<Traffic> trafficsNonLus) {
        final List<TrafficTarget> targets = traffic.targets;
        if (targets != null && targets.size() == 1) {
            sendNotificationWithRoute(traffic, getRouteBitmap(context, traffic.getFirstTrafficTarget()), trafficsNonLus);
        } else if (TextUtils.isEmpty(traffic.sourcePicture)) {
            showNotification(traffic, null, trafficsNonLus);
        } else {
            try {
                // Picasso's get() loads synchronously on the current thread, scaled to the
                // notification icon dimension on both sides.
                final Bitmap bitmap = Picasso.get().load(traffic.sourcePicture)
                        .resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size)
                        .get();
                showNotification(traffic, bitmap, trafficsNonLus);
            } catch (final IOException e) {
                showNotification(traffic, null, trafficsNonLus);
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Draws the route badge into a square bitmap whose side is the notification icon size in
     * pixels. routeColor must be a string Color.parseColor accepts, such as "#RRGGBB", and a null
     * decoration is treated as 0.
     */
    private Bitmap getRouteBitmap(Context context, final TrafficTarget trafficTarget) {
        final int decoration = trafficTarget.routeDecoration == null ? 0 : trafficTarget.routeDecoration;
        final RouteDrawable routeDrawable = new RouteDrawable(context, Color.parseColor(trafficTarget.routeColor), trafficTarget.routeLabel, decoration);

        final int size = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
        final Rect bounds = new Rect(0, 0, size, size);

        final Bitmap icon = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(icon);

        routeDrawable.setBounds(0, 0, size, size);
        routeDrawable.draw(canvas);

        return icon;
    }

    /**
     * Single-target case: the title comes from getTitle and the source label goes into the content
     * info slot.
     */
    private void sendNotificationWithRoute(final Traffic traffic, final Bitmap bitmap, final List<Traffic> trafficsNonLus) {
        showNotification(
                getTitle(traffic),
                traffic.message,
                traffic.sourceLabel,
                traffic.dateStart.getTime(),
                bitmap,
                trafficsNonLus
        );
    }

    /**
     * No route badge: the source label becomes the title and no content info is set.
     */
    private void showNotification(final Traffic traffic, final Bitmap bitmap, final List<Traffic> trafficsNonLus) {
        showNotification(
                traffic.sourceLabel,
                traffic.message,
                null,
                traffic.dateStart.getTime(),
                bitmap,
                trafficsNonLus
        );
    }

    /**
     * Builds and posts the notification. A tap opens the traffic screen through a one-shot
     * PendingIntent, the snooze action starts TrafficSnoozeActivity in a new task, and dismissing
     * it sends a broadcast to NotificationDeleteReceiver.
     */
    private void showNotification(final String title, final String text, final String info, final long time, final Bitmap bitmap, final List<Traffic> trafficsNonLus) {
        final Intent deleteIntent = NotificationDeleteReceiver.create(mContext, 1, 3);
        final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, 3, deleteIntent, 0);

        final Intent snoozeIntent = new Intent(mContext, TrafficSnoozeActivity.class);
        snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent snoozePendingIntent = PendingIntent.getActivity(mContext, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent resultIntent = MainActivity.createForTraffics(mContext);
        final PendingIntent contentPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = "1_traffic";

        final NaoNotificationBuilder builder = new NaoNotificationBuilder(mContext, channelId);
        builder.addAction(R.drawable.ic_bell_off, getString(R.string.ui_traffic_notification_action_snooze), snoozePendingIntent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDeleteIntent(deletePendingIntent)
                .setContentIntent(contentPendingIntent)
                .setShowWhen(true)
                .setWhen(time);

        // With two or more unread traffics, the given title, text, info and bitmap are ignored.
        // The notification becomes a group summary with one inbox line per unread traffic, a count
        // in the title and the first unread traffic as its collapsed text. Example: 3 unread give
        // three lines, setNumber(3) and the title format filled with 3. The vibrate pattern holds
        // only a zero delay, so it has no vibration period.
        if (trafficsNonLus != null && trafficsNonLus.size() > 1) {
            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            Traffic firstTraffic = trafficsNonLus.get(0);
            for (final Traffic nonLu : trafficsNonLus) {
                final CharSequence content = getContent(getShortTitle(nonLu), nonLu.message);
                inboxStyle.addLine(content);
            }

            final String groupTitle = mContext.getString(R.string.ui_traffic_notification_title_format, trafficsNonLus.size());

            builder.setContentText(getContent(getShortTitle(firstTraffic), firstTraffic.message))
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setContentTitle(groupTitle)
                    .setNumber(trafficsNonLus.size())
                    .setLargeIcon(getDefaultIcon())
                    .setVibrate(new long[]{0})
                    .setGroupSummary(true)
                    .setGroup("TRAFFIC")
                    .setStyle(inboxStyle);
        } else {
            // With zero or one unread traffic, the given traffic is shown alone with expandable
            // full text; a null bitmap falls back to the default icon.
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text))
                    .setLargeIcon(bitmap == null ? getDefaultIcon() : bitmap)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentInfo(info)
                    .setGroup("TRAFFIC");
        }

        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id 3 as clearNotifications, so a new post replaces the earlier one instead of
        // stacking.
        notificationManager.notify(3, builder.build());
    }

    /**
     * Renders the notification_traffic drawable at its intrinsic size into a bitmap so it can
     * serve as a large icon.
     */
    private Bitmap getDefaultIcon() {
        final Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.notification_traffic);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Full title for sources starting with "garvotia": the whole network, the route alone, or the
     * stop and direction. Other sources use their label. sourceCode must not be null.
     */
    private String getTitle(final Traffic traffic) {
        // Example: a target with no stop or direction label yields the format_route string for its
        // route label; with both labels it yields the stop label, a space, then the formatted
        // direction.
        final StringBuilder sb = new StringBuilder();
        if (traffic.sourceCode.startsWith("garvotia")) {
            final TrafficTarget trafficTarget = traffic.getFirstTrafficTarget();
            if (trafficTarget == null) {
                sb.append(getString(R.string.ui_tag_entireNetwork));
            } else if (trafficTarget.directionLabel == null && trafficTarget.stopLabel == null) {
                sb.append(mContext.getString(R.string.format_route, trafficTarget.routeLabel));
            } else {
                if (trafficTarget.stopLabel != null) {
                    sb.append(trafficTarget.stopLabel).append(" ");
                }

                if (trafficTarget.directionLabel != null) {
                    sb.append(FormatUtils.formatDirection(trafficTarget.directionLabel));
                }
            }
        } else if (traffic.sourceLabel != null) {
            sb.append(traffic.sourceLabel);
        }
        return sb.toString();
    }

    /**
     * Shorter form used for inbox lines. For sources starting with "garvotia" it gives only the
     * whole network or the route, never the stop or direction; sourceCode must not be null here
     * either.
     */
    private String getShortTitle(final Traffic traffic) {
        final StringBuilder sb = new StringBuilder();
        final TrafficTarget trafficTarget = traffic.getFirstTrafficTarget();

        if (traffic.sourceCode.startsWith("garvotia")) {
            if (trafficTarget == null) {
                sb.append(getString(R.string.ui_tag_entireNetwork));
            } else {
                sb.append(mContext.getString(R.string.format_route, trafficTarget.routeLabel));
            }
        } else if (traffic.sourceLabel != null) {
            sb.append(traffic.sourceLabel);
        }
        return sb.toString();
    }

    private CharSequence getContent(final String title, final String content) {
        final int color = getPrimaryColor();

        final SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(title)) {
            sb.append(title);
            sb.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
            sb.append(" ");
        }
        sb.append(content);
        return sb;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getPrimaryColor() {
        // Reads the textColor of the platform notification title style from the device default
        // theme: the Material style from Lollipop on, the status bar style before it. Red is
        // returned when the attribute cannot be resolved.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);
        final Resources.Theme theme = contextThemeWrapper.getTheme();
        final int textAppearanceId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textAppearanceId = android.R.style.TextAppearance_Material_Notification_Title;
        } else {
            textAppearanceId = android.R.style.TextAppearance_StatusBar_EventContent_Title;
        }

        final TypedArray a = theme.obtainStyledAttributes(
                null,
                new int[]{
                        android.R.attr.textColor
                }, 0, textAppearanceId);

        final int primaryColor = a.getColor(
                0, Color.RED);
        // The TypedArray must be recycled after reading and before the method returns.
        a.recycle();

        return primaryColor;
    }

    /**
     * Returns CharSequence so the result can go straight into builder actions and
     * StringBuilder.append.
     */
    private CharSequence getString(int stringResId) {
        return mContext.getString(stringResId);
    }
}
