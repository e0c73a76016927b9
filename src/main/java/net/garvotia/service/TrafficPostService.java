/*
 * Posts a traffic report in the background while showing an ongoing notification. Success or an
 * HTTP 403 removes the notification and stops the service. Any other error turns the notification
 * into an error with retry and cancel actions. Both actions start this service again with the same
 * notification id, so each report keeps a single notification slot. A retry goes back through the
 * send path, and a cancel only removes the notification.
 */
package net.garvotia.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;

import net.garvotia.R;
import net.garvotia.data.model.Traffic;
import net.garvotia.data.repository.TrafficsRepository;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

import retrofit2.HttpException;

public class TrafficPostService extends IntentService {

    private static final String TAG = LogUtil.makeLogTag(TrafficPostService.class);

    /**
     * Guards sNotificationId, which every instance in the process shares.
     */
    private static final Object LOCK = new Object();
    private static final String EXTRA_NOTIFICATION_ID = "TrafficPostService.NOTIFICATION_ID";
    private static final String EXTRA_TRAFFIC = "TrafficPostService.TRAFFIC";
    private static final String ACTION_RETRY = "TrafficPostService.RETRY";
    private static final String ACTION_CANCEL = "TrafficPostService.CANCEL";

    /**
     * Counter for new posts. It is incremented before use, so the first id is 1 and never the -1
     * sentinel.
     */
    private static int sNotificationId = 0;
    /**
     * Id of the intent being handled. It is overwritten by each onHandleIntent call.
     */
    private int mNotificationId;

    /**
     * Carries no notification id, so handling this intent allocates a new one.
     */
    public static Intent create(Context context, Traffic traffic) {
        final Intent creation = new Intent(context, TrafficPostService.class);
        creation.putExtra(EXTRA_TRAFFIC, traffic);
        return creation;
    }

    public TrafficPostService() {
        super("TrafficPostService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 marks a first post. Retry and cancel intents carry the id of their error
        // notification.
        final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        if (notificationId == -1) {
            synchronized (LOCK) {
                mNotificationId = ++sNotificationId;
            }
        } else {
            mNotificationId = notificationId;
        }
        // Null for cancel intents, which carry no traffic; it is used only in the send branch.
        final Traffic traffic = intent.getParcelableExtra(EXTRA_TRAFFIC);
        final String action = intent.getAction();

        // Any action other than cancel, including retry or no action at all, goes to the send
        // path.
        if (ACTION_CANCEL.equals(action)) {
            handleCancel();
        } else {
            handleSend(traffic);
        }
    }

    /**
     * Shows the ongoing notification, posts on a new thread, and handles the result on the main
     * thread. A retry reuses its id, so the sending notification replaces the error one.
     */
    private void handleSend(Traffic traffic) {
        final String title = getString(R.string.ui_liveNewsPost_sending);
        showPostNotification(title, traffic.message);
        // Copied so the callbacks, which run after onHandleIntent returns, still act on this
        // post's notification even if a later intent overwrites the field.
        final int notificationId = mNotificationId;

        final TrafficsRepository trafficsRepository = new TrafficsRepository();
        trafficsRepository.post(traffic)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        broadcastTrafficEvent();
                        hidePostNotification(notificationId);
                        stopSelf();
                    }

                    @Override
                    public void onError(Throwable e) {
                        logError(e);
                        // A 403 is treated as final: no retry is offered and the notification just
                        // disappears.
                        if (isHttpForbidden(e)) {
                            hidePostNotification(notificationId);
                            stopSelf();
                        } else {
                            final String errorTitle = getString(R.string.ui_liveNewsPost_postError);
                            // Uses the same id, so the error notification replaces the ongoing
                            // one.
                            showErrorNotification(errorTitle, traffic, notificationId);
                        }
                    }
                });

        // Called right after subscribing, so every attempt is logged whatever its outcome.
        AnswerUtils.logTrafficPost(traffic);
    }

    /**
     * mNotificationId was just set from the cancel intent's extra, so this removes that report's
     * error notification.
     */
    private void handleCancel() {
        hidePostNotification();
        stopSelf();
    }

    /**
     * A 403 goes only to logcat; every other error is also sent to Crashlytics.
     */
    private void logError(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
        if (!isHttpForbidden(e)) {
            CrashlyticsUtils.logException(e);
        }
    }

    /**
     * Only a retrofit HttpException carries a status code; any other error counts as not
     * forbidden.
     */
    private boolean isHttpForbidden(Throwable e) {
        if (e instanceof HttpException) {
            final HttpException httpException = (HttpException) e;
            return httpException.code() == HttpURLConnection.HTTP_FORBIDDEN;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showPostNotification(String title, String message) {
        final int color = getApplicationContext().getResources().getColor(R.color.acapulco);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "5_background")
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setColor(color)
                .setOngoing(true);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the current mNotificationId and marked ongoing, so it cannot be swiped away
        // while the post runs.
        notificationManager.notify(mNotificationId, builder.build());
    }

    /**
     * The notification is not ongoing, so it can be swiped away; its two actions both address
     * notificationId.
     */
    private void showErrorNotification(String title, Traffic traffic, int notificationId) {
        final int color = ContextCompat.getColor(getApplicationContext(), R.color.acapulco);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "4_misc")
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .setContentTitle(title)
                .setContentText(traffic.message)
                .setTicker(title)
                .setColor(color)
                .setOngoing(false);

        // Add retry action
        Intent intent = new Intent(getApplicationContext(), TrafficPostService.class);
        intent.setAction(ACTION_RETRY);
        intent.putExtra(EXTRA_TRAFFIC, traffic);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

        // One-shot, so each retry or cancel action can fire only once. Update-current, so a
        // PendingIntent left under the same id by an earlier process takes this traffic.
        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_action_send, getString(R.string.ui_retry), pIntent);

        // Add cancel action
        intent = new Intent(getApplicationContext(), TrafficPostService.class);
        intent.setAction(ACTION_CANCEL);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);

        // This uses the same request code as the retry action but a different action string, so
        // the two PendingIntents are distinct.
        pIntent = PendingIntent.getService(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(R.drawable.ic_action_cancel, getString(R.string.ui_cancel), pIntent);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id as the sending notification, so it replaces that one instead of adding another.
        notificationManager.notify(notificationId, builder.build());
    }

    private void hidePostNotification() {
        hidePostNotification(mNotificationId);
    }

    private void hidePostNotification(int notificationId) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Sent only after a successful post.
     */
    private void broadcastTrafficEvent() {
        final Intent broadcast = new Intent("net.garvotia.action.NEW_TRAFFIC");
        sendBroadcast(broadcast);
    }
}
