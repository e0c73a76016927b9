/*
 * Downloads a zipped schedules database, unpacks it and switches to it, or else switches back to
 * lite mode, all while showing progress in one foreground notification. Each start intent runs
 * through onStartCommand, which interrupts any earlier download thread. It then either asks the
 * cloud gateway for the latest version and starts a DownloadTask, or starts the lite-mode switch.
 * Worker threads report each step to ProgressNotifier, a main-looper Handler. That handler replays
 * the steps to its listeners on the main thread: the built-in notification listener and any client
 * bound through DatabaseServiceBinder. The notification listener itself starts the unzip step when
 * the download succeeds, so download, setup and broadcast happen in that order.
 */
package net.garvotia.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import net.garvotia.R;
import net.garvotia.activity.MainActivity;
import net.garvotia.data.gateway.cloud.DatabaseUpdateCloudGateway;
import net.garvotia.data.gateway.database.AbstractDatabaseGateway;
import net.garvotia.data.gateway.database.SchedulesDatabaseGateway;
import net.garvotia.data.model.DatabaseVersion;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.NaoNotificationBuilder;
import net.garvotia.utils.PrefUtils;

import org.apache.commons.io.IOUtils;

/**
* Service de téléchargement de la base de données
*/
public class DatabaseService extends Service {

    /**
     * Sent through sendBroadcast after setup or lite-mode switching succeeds, so other components
     * can reload their data.
     */
    public static final String ACTION_DATABASE_UPDATED = "net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED";

    /**
     * NONE sends onStartCommand down the deletion path; SWITCH and UPDATE both download, and
     * differ here only in the value passed to onDownloadStart and returned by the binder.
     */
    public static final int DOWNLOAD_MODE_NONE = 0;
    public static final int DOWNLOAD_MODE_SWITCH = 1;
    public static final int DOWNLOAD_MODE_UPDATE = 2;
    private static final String TAG = LogUtil.makeLogTag(DatabaseService.class);
    /**
     * Returned from onBind so bound clients can watch progress and cancel.
     */
    private DatabaseServiceBinder mBinder = new DatabaseServiceBinder();
    /**
     * Created on the main looper, so every listener callback runs on the main thread whatever
     * thread reported the step.
     */
    private ProgressNotifier mProgressNotifier = new ProgressNotifier();
    /**
     * Set on an io thread in startDownload and read on the main thread when the download succeeds;
     * it is the zip that setupDatabase unpacks and then deletes.
     */
    private File mDownloadFile;
    /**
     * Last mode read from a start intent, exposed through
     * DatabaseServiceBinder.getCurrentDownloadMode.
     */
    private int mDownloadMode;
    private NotificationManager mNotificationManager;
    /**
     * Volatile because it is replaced on an io thread in startDownload but interrupted from the
     * main thread in onStartCommand, cancelTask and onTaskRemoved.
     */
    private volatile Thread mDownloadTask;

    /**
     * Turns each progress step into the shared notification with id 1, and drives the next stage:
     * a finished download starts setup here.
     */
    private final ProgressListener mNotificationProgressListener = new ProgressListener() {

        // Starts at 0, so the first progress event always updates the notification.
        private long mLastProgressTime = 0L;

        @Override
        public void onDownloadStart(int downloadMode) {
            mNotificationManager.showDownloadStartNotification();
        }

        @Override
        public void onDownloadProgress(final int progress) {
            // Throttles updates to one every 500 ms; for example, events at t, t+200 and t+600 ms
            // update the notification at t and t+600 only.
            if (System.currentTimeMillis() - mLastProgressTime > 500) {
                mNotificationManager.showDownloadUpdateNotification(progress, 100);
                mLastProgressTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onDownloadSuccess() {
            // The zip's single entry is extracted to this database path.
            final File dest = getDatabasePath("download.db");
            try {
                // Runs on the main thread, but setupDatabase only subscribes here; the unzip runs
                // on an io thread.
                setupDatabase(mDownloadFile, dest);
            } catch (final Exception e) {
                mNotificationManager.showSetupErrorNotification(e);
            }
        }

        @Override
        public void onSetupStart() {
            mNotificationManager.showSetupNotification();
        }

        @Override
        public void onSetupSuccess() {
            mNotificationManager.showSetupCompleteNotification();
            sendDatabaseUpdatedBroadcast();
            // Passing false leaves the completion notification visible after the service leaves
            // the foreground.
            stopForeground(false);
        }

        @Override
        public void onDeleteStart() {
            mNotificationManager.showDeleteNotification();
        }

        @Override
        public void onDeleteSuccess() {
            mNotificationManager.removeNotification();
            sendDatabaseUpdatedBroadcast();
            // Passing true also removes the notification, so nothing is left once lite mode is
            // active.
            stopForeground(true);
        }

        @Override
        public void onError(Exception error) {
            mNotificationManager.showSetupErrorNotification(error);
            // Keeps the error notification with its retry action on screen.
            stopForeground(false);
        }

        @Override
        public void onCancel() {
            mNotificationManager.removeNotification();
            stopForeground(true);
        }

    };

    /**
     * Starts the service with an explicit DATABASE_MODE and DOWNLOAD_MODE; callers in other
     * classes use these helpers rather than building the intent themselves.
     */
    public static void downloadFullDatabase(final Context context) {
        final Intent intent = new Intent(context, DatabaseService.class);
        intent.setAction("DatabaseService.ACTION_DOWNLOAD");
        intent.putExtra("DatabaseService.DATABASE_MODE", "full");
        intent.putExtra("DatabaseService.DOWNLOAD_MODE", DatabaseService.DOWNLOAD_MODE_SWITCH);
        // From Android O a background start must use startForegroundService, and the service must
        // then call startForeground, which onStartCommand does for every download intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void downloadLiteDatabase(final Context context) {
        final Intent intent = new Intent(context, DatabaseService.class);
        intent.setAction("DatabaseService.ACTION_DOWNLOAD");
        intent.putExtra("DatabaseService.DATABASE_MODE", "lite");
        intent.putExtra("DatabaseService.DOWNLOAD_MODE", DatabaseService.DOWNLOAD_MODE_SWITCH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Uses DOWNLOAD_MODE_NONE, so no download happens and onStartCommand runs startDeleting
     * instead.
     */
    public static void switchToLiteDatabase(final Context context) {
        final Intent intent = new Intent(context, DatabaseService.class);
        intent.setAction("DatabaseService.ACTION_DOWNLOAD");
        intent.putExtra("DatabaseService.DATABASE_MODE", "lite");
        intent.putExtra("DatabaseService.DOWNLOAD_MODE", DatabaseService.DOWNLOAD_MODE_NONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Built here because it needs the service Context; every notification step below goes
        // through it.
        mNotificationManager = new NotificationManager(this);
        // Clears the notification with id 2 when the service is created.
        mNotificationManager.removeUpdateNotification();
        // Registered before any message is posted, so mLastMessage is still 0 and nothing is
        // replayed.
        mProgressNotifier.registerCallback(mNotificationProgressListener);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent arrives when the system restarts this START_STICKY service; with no mode
        // to act on, the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        } else if ("DatabaseService.ACTION_CANCEL".equals(intent.getAction())) {
            cancelTask();
            return START_NOT_STICKY;
        }

        // Uses id 1, the same id the inner NotificationManager posts to, so later progress
        // notifications replace this placeholder.
        startForeground(
            1,
            new NaoNotificationBuilder(getApplicationContext(), "5_background", true)
                .setContentTitle(getString(R.string.ui_settings_schedules_database_checking))
                .setProgress(100, 0, true)
                .build()
        );

        // Intents without the extra, such as the default retry intent built in the
        // NotificationManager constructor, fall back to DOWNLOAD_MODE_UPDATE.
        mDownloadMode = intent.getIntExtra("DatabaseService.DOWNLOAD_MODE", DatabaseService.DOWNLOAD_MODE_UPDATE);
        mProgressNotifier.setDownloadMode(mDownloadMode);
        // Puts the notification listener back after onTaskRemoved has cleared every listener; the
        // check stops it from being added twice.
        if (!mProgressNotifier.mProgressListeners.contains(mNotificationProgressListener)) {
            mProgressNotifier.mProgressListeners.add(mNotificationProgressListener);
        }
        // Stop any running task
        if (mDownloadTask != null) {
            // Only requests a stop; the old thread notices it between reads, so it may still post
            // one more step before it ends.
            mDownloadTask.interrupt();
        }

        if (mDownloadMode != DOWNLOAD_MODE_NONE) {
            mProgressNotifier.onDownloadStart();
            // Keeps this exact intent, extras included, as the target of the retry action shown on
            // errors.
            mNotificationManager.setRetryIntent(intent);
            startDownload(intent);
        } else {
            startDeleting();
        }

        // START_STICKY can cause a restart with a null intent, which the null check above handles.
        return START_STICKY;
    }

    /**
     * Fetches the latest version for the DATABASE_MODE extra on an io thread; the database mode is
     * null when the intent carries no such extra.
     */
    private void startDownload(final Intent intent) {
        final String databaseMode = intent.getStringExtra("DatabaseService.DATABASE_MODE");
        new DatabaseUpdateCloudGateway() //
            .getLastDatabaseVersion(this, databaseMode) //
            .observeOn(Schedulers.io()) //
            .subscribeOn(Schedulers.io()) //
            .map(DatabaseVersion::getContentLocation) //
            .subscribe(new DisposableSingleObserver<String>() {

                @Override
                public void onSuccess(final String contentLocation) {
                    final Uri uri = ensureHttps(contentLocation);

                    final String downloadName = uri.getLastPathSegment();
                    // Downloads go to the cache directory under the URL's last path segment, so an
                    // existing file with that name is replaced by DownloadTask.
                    mDownloadFile = new File(getCacheDir(), downloadName);

                    // A second check, because a download started by a newer intent may have begun
                    // since onStartCommand ran.
                    if (mDownloadTask != null) {
                        mDownloadTask.interrupt();
                    }
                    mDownloadTask = new DownloadTask(mProgressNotifier, uri.toString(), mDownloadFile);
                    mDownloadTask.start();
                }

                private Uri ensureHttps(String url) {
                    final Uri url1;
                    url1 = Uri.parse(url);
                    return url1.buildUpon().scheme("https").build();
                }

                @Override
                public void onError(final Throwable e) {
                    // Posted as message 8, which ends in the error notification with a retry
                    // action.
                    mProgressNotifier.onError(e);
                }

            });
    }

    /**
     * Switches the gateway to lite mode on an io thread and reports the result on the main thread.
     */
    private void startDeleting() {
        new SchedulesDatabaseGateway().switchToLiteMode() //
            .subscribeOn(Schedulers.io()) //
            .observeOn(AndroidSchedulers.mainThread()) //
            .doOnSubscribe(disposable -> mProgressNotifier.onDeleteStart()) //
            .subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {
                    mProgressNotifier.onDeleteSuccess();
                    // Also stopped here directly, before the posted onDeleteSuccess message
                    // reaches the listeners.
                    stopForeground(true);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                    mProgressNotifier.onError(e);
                }

            });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called when the user removes the app's task. It stops the download, drops every listener,
     * bound clients included, and clears the notification.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mDownloadTask != null) {
            mDownloadTask.interrupt();
        }
        mProgressNotifier.unregisterCallbacks();
        mNotificationManager.removeNotification();
        stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Interrupts the running download, if any, and then posts onCancel, which removes the
     * notification and leaves the foreground.
     */
    private void cancelTask() {
        if (mDownloadTask != null) {
            mDownloadTask.interrupt();
        }
        mProgressNotifier.onCancel();
    }

    /**
    * Configuration de la base de données (Unzip)
    */
    private void setupDatabase(final File source, final File dest) {
        // Posts message 4 first, so the setup notification is queued before any unzip result is
        // reported.
        mProgressNotifier.onSetupStart();
        unzip(source, dest).subscribeOn(Schedulers.io()) //
            .observeOn(AndroidSchedulers.mainThread()) //
            .subscribe(new DisposableCompletableObserver() {

                @Override
                public void onComplete() {
                    // Once its entry has been extracted, the downloaded zip is no longer needed.
                    source.delete();

                    // Suppression du compte utilisé pour la synchronisation
                    PrefUtils.clearBookmarksAccount(getApplicationContext());

                    // Synchronisation à partir des identifiants en base
                    SyncService.startRead(getApplicationContext());

                    // Ouverture de la nouvelle base de données
                    AbstractDatabaseGateway.close();
                    // Closed and then reopened so later gateway calls use a fresh connection after
                    // the new file is in place.
                    AbstractDatabaseGateway.open(getApplicationContext());

                    // Reported last, so listeners and the broadcast only see success once the
                    // database has been reopened.
                    mProgressNotifier.onSetupSuccess();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "unzip.onError", e);
                    mProgressNotifier.onError(e);
                }

            });
    }

    /**
     * Reads only the first zip entry and copies it to dest, overwriting dest; any further entries
     * are ignored, and the action throws if the files cannot be opened.
     */
    private Completable unzip(final File source, final File dest) {
        return Completable.fromAction(() -> {
            try (ZipInputStream input = new ZipInputStream(new FileInputStream(source))) {
                try (OutputStream output = new FileOutputStream(dest)) {
                    input.getNextEntry();
                    IOUtils.copy(input, output);
                }
            }
        });
    }

    /**
     * Sent through the application context with only an action set, so any receiver registered for
     * ACTION_DATABASE_UPDATED gets it.
     */
    private void sendDatabaseUpdatedBroadcast() {
        final Intent intent = new Intent(ACTION_DATABASE_UPDATED);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Builds and posts every notification of this service under id 1. It also owns the settings,
     * cancel and retry PendingIntents that the notifications' actions use.
     */
    private static class NotificationManager {
        private final Context mContext;
        private final android.app.NotificationManager mNotificationManager;
        private final PendingIntent mSettingsPendingIntent;
        private final PendingIntent mCancelPendingIntent;
        private PendingIntent mRetryPendingIntent;

        public NotificationManager(final Context context) {
            mContext = context;
            mNotificationManager = (android.app.NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

            // Tapping any of these notifications opens the activity intent built by
            // MainActivity.createForSettings.
            mSettingsPendingIntent = PendingIntent.getActivity(mContext, 0, MainActivity.createForSettings(mContext),
                PendingIntent.FLAG_UPDATE_CURRENT);

            final Intent cancelIntent = new Intent(mContext, DatabaseService.class);
            cancelIntent.setAction("DatabaseService.ACTION_CANCEL");
            // Both service PendingIntents use request code 0, but their actions differ, so Android
            // keeps them as two separate PendingIntents.
            mCancelPendingIntent = PendingIntent.getService(mContext, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final Intent downloadIntent = new Intent(mContext, DatabaseService.class);
            downloadIntent.setAction("DatabaseService.ACTION_DOWNLOAD");
            // Default retry target with no extras, used until setRetryIntent is called.
            mRetryPendingIntent = PendingIntent.getService(mContext, 0, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * FLAG_UPDATE_CURRENT replaces the extras of the existing retry PendingIntent, so retry
         * repeats the latest download request.
         */
        private void setRetryIntent(final Intent retryIntent) {
            mRetryPendingIntent = PendingIntent.getService(mContext, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Indeterminate progress until the first percentage arrives.
         */
        private void showDownloadStartNotification() {
            notificationWithCancel()
                .setContentTitle(getString(R.string.ui_database_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, 0, true)
                .setOngoing(true)
                .extend(builder -> {
                    showNotification(builder);
                    return builder;
                });
        }

        /**
         * Called with max 100, so progress 42 shows a bar at 42 and the text "42%".
         */
        private void showDownloadUpdateNotification(final int progress, final int max) {
            notificationWithCancel()
                .setContentTitle(getString(R.string.ui_database_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(max, progress, false)
                .setContentText(progress + "%")
                .extend(builder -> {
                    showNotification(builder);
                    return builder;
                });
        }

        private void showSetupNotification() {
            notificationWithCancel()
                .setContentTitle(getString(R.string.ui_database_settingUp_title))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(null)
                .setProgress(0, 0, true)
                .extend(builder -> {
                    showNotification(builder);
                    return builder;
                });
        }

        private void showSetupErrorNotification(final Throwable throwable) {
            notificationWithRetry()
                .setContentTitle(getString(R.string.ui_error_default))
                .setContentText(getString(R.string.ui_error_tryLater))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .extend(builder -> {
                    showNotification(builder);
                    return builder;
                });
        }

        /**
         * Auto-cancels and asks for a timeout of 3 seconds, that is 3000 ms.
         */
        private void showSetupCompleteNotification() {
            notification()
                .setContentTitle(getString(R.string.ui_database_updateComplete))
                .setContentText(getString(R.string.ui_database_upToDate))
                .setSmallIcon(R.drawable.ic_notifications_schedules_uptodate)
                .setTimeoutAfter(TimeUnit.SECONDS.toMillis(3))
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setOngoing(false)
                .extend(builder -> {
                    showNotification(builder);
                    return builder;
                });
        }

        private void showDeleteNotification() {
            notification()
                .setContentTitle(getString(R.string.ui_database_deleting_title))
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .setProgress(100, 0, true)
                .setOngoing(true)
                .extend(builder -> {
                    showNotification(builder);
                    return builder;
                });
        }

        /**
         * Cancels id 2, a notification id this class never posts itself.
         */
        private void removeUpdateNotification() {
            mNotificationManager.cancel(2);
        }

        private void removeNotification() {
            mNotificationManager.cancel(1);
        }

        /**
         * Every notification shares id 1 with the startForeground notification, so each call
         * replaces the one before.
         */
        private void showNotification(final NotificationCompat.Builder builder) {
            mNotificationManager.notify(1, builder.build());
        }

        /**
         * Shared base for every notification here: the background channel, the settings tap
         * target, an alert only on the first post, and ongoing unless a caller changes it.
         */
        private NotificationCompat.Builder notification() {
            return new NotificationCompat.Builder(mContext, "5_background") //
                .setColor(ContextCompat.getColor(mContext, R.color.acapulco)) //
                .setSmallIcon(android.R.drawable.stat_sys_download) //
                .setContentIntent(mSettingsPendingIntent) //
                .setLocalOnly(true) //
                .setOnlyAlertOnce(true) //
                .setLocalOnly(true) //
                .setOngoing(true);
        }

        /**
         * Adds the action that sends DatabaseService.ACTION_CANCEL back to onStartCommand.
         */
        private NotificationCompat.Builder notificationWithCancel() {
            return notification() //
                .addAction(R.drawable.ic_action_cancel, getString(R.string.ui_cancel), mCancelPendingIntent);
        }

        /**
         * Adds the action that re-sends the download intent last stored through setRetryIntent.
         */
        private NotificationCompat.Builder notificationWithRetry() {
            return notification() //
                .addAction(android.R.drawable.stat_sys_download, getString(R.string.ui_retry), mRetryPendingIntent);
        }

        private String getString(final int string) {
            return mContext.getString(string);
        }
    }

    /**
     * Hands each step from any thread over to the main thread. Each public method posts a message
     * numbered 1 to 9, and handleMessage fans it out to every listener. It also records the last
     * step so that late listeners can catch up.
     */
    private static class ProgressNotifier extends Handler {

        private static final String TAG = LogUtil.makeLogTag(ProgressNotifier.class);

        /**
         * Number of the last handled message, where 0 means none yet; registerCallback replays
         * that step to a new listener.
         */
        private volatile int mLastMessage;
        private volatile int mLastProgress;
        private volatile Exception mLastException;
        /**
         * Copy-on-write, so a listener can be added or removed while handleMessage loops over the
         * list.
         */
        private List<ProgressListener> mProgressListeners = new CopyOnWriteArrayList<>();
        private int mDownloadMode;

        /**
         * Uses the main looper, so the handler works whatever thread creates it.
         */
        private ProgressNotifier() {
            super(Looper.getMainLooper());
        }

        public void setDownloadMode(int downloadMode) {
            this.mDownloadMode = downloadMode;
        }

        /**
         * Replays the last handled step at once, so a client that binds mid-download sees the
         * current state without waiting for the next message.
         */
        public void registerCallback(final ProgressListener callback) {
            mProgressListeners.add(callback);

            // Envoie le dernier état
            switch (mLastMessage) {
            case 1:
                callback.onDownloadStart(mDownloadMode);
                break;
            case 2:
                callback.onDownloadProgress(mLastProgress);
                break;
            case 3:
                callback.onDownloadSuccess();
                break;
            case 4:
                callback.onSetupStart();
                break;
            case 5:
                callback.onSetupSuccess();
                break;
            case 6:
                callback.onDeleteStart();
                break;
            case 7:
                callback.onDeleteSuccess();
                break;
            case 8:
                callback.onError(mLastException);
                break;
            case 9:
                callback.onCancel();
                break;
            default:
                break;
            }
        }

        public void unregisterCallback(final ProgressListener callback) {
            mProgressListeners.remove(callback);
        }

        public void unregisterCallbacks() {
            mProgressListeners.clear();
        }

        /**
         * Each method below only posts a message; listeners run later on the main thread, in the
         * order the messages were posted.
         */
        public void onDownloadStart() {
            obtainMessage(1).sendToTarget();
        }

        public void onDownloadProgress(final int progress) {
            obtainMessage(2, progress, 0).sendToTarget();
        }

        public void onDownloadSuccess() {
            obtainMessage(3).sendToTarget();
        }

        public void onSetupStart() {
            obtainMessage(4).sendToTarget();
        }

        public void onSetupSuccess() {
            obtainMessage(5).sendToTarget();
        }

        public void onDeleteStart() {
            obtainMessage(6).sendToTarget();
        }

        public void onDeleteSuccess() {
            obtainMessage(7).sendToTarget();
        }

        /**
         * The Throwable travels in msg.obj and is cast to Exception in handleMessage.
         */
        public void onError(final Throwable error) {
            obtainMessage(8, error).sendToTarget();
        }

        public void onCancel() {
            obtainMessage(9).sendToTarget();
        }

        /**
         * Runs on the main thread; it stores the state a late listener needs before notifying
         * anyone, then records msg.what.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case 1:
                // Resets the stored progress so a listener registering now does not replay the
                // percentage of an earlier download.
                mLastProgress = 0;
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onDownloadStart(mDownloadMode);
                }
                break;

            case 2:
                mLastProgress = msg.arg1;
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onDownloadProgress(mLastProgress);
                }
                break;

            case 3:
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onDownloadSuccess();
                }
                break;

            case 4:
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onSetupStart();
                }
                break;

            case 5:
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onSetupSuccess();
                }
                break;

            case 6:
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onDeleteStart();
                }
                break;

            case 7:
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onDeleteSuccess();
                }
                break;

            case 8:
                // Kept so registerCallback can pass the same exception to listeners that register
                // later.
                mLastException = (Exception) msg.obj;
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onError(mLastException);
                }
                break;

            case 9:
                for (ProgressListener progressListener : mProgressListeners) {
                    progressListener.onCancel();
                }
                break;

            default:
                break;
            }

            // Set after the listeners run, so a listener registering during dispatch replays the
            // message before this one.
            mLastMessage = msg.what;
        }

    }

    /**
     * One thread per download. It streams the URL into the target file and reports percentages,
     * success or errors to the ProgressNotifier, and checks the interrupt flag to stop early.
     */
    private static class DownloadTask extends Thread {

        /**
         * Adds the instance hash in hex, so log lines from an old task and its replacement can be
         * told apart.
         */
        private final String TAG = LogUtil.makeLogTag(DownloadTask.class) + Integer.toHexString(hashCode());

        private ProgressNotifier mProgressNotifier;
        private String mUrl;
        private File mTarget;
        /**
         * Starts at -1, so the first computed percentage, even 0, is always reported.
         */
        private int mLastProgressNotified = -1;

        private DownloadTask(final ProgressNotifier progressNotifier, final String url, final File target) {
            mProgressNotifier = progressNotifier;
            mTarget = target;
            mUrl = url;
        }

        @Override
        public String toString() {
            return TAG;
        }

        @Override
        public void run() {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                final URL url = new URL(mUrl);
                final URLConnection connection = url.openConnection();
                connection.setUseCaches(false);

                // Stored as a float so the division below is not integer division.
                final float contentLength = connection.getContentLength();

                // Removes any earlier file with the same name, so the download always starts from
                // an empty file.
                if (mTarget.exists()) {
                    mTarget.delete();
                }
                mTarget.createNewFile();

                output = new FileOutputStream(mTarget);
                final byte[] buffer = new byte[4096];
                int bytesRead = 0;
                long total = 0;

                input = connection.getInputStream();
                // Lecture des données et écriture dans le fichier de destination
                while (-1 != (bytesRead = input.read(buffer))) {
                    // Checked after each 4096-byte read; a plain interrupt stops the loop and no
                    // success is reported.
                    if (isInterrupted()) {
                        break;
                    }
                    output.write(buffer, 0, bytesRead);

                    total += bytesRead;
                    // For example, 1,500,000 bytes read of 3,000,000 gives round(0.5 * 100) = 50.
                    final int progress = Math.round((total / contentLength) * 100);
                    // Only posts when the rounded percentage changes, which keeps the main-thread
                    // queue small.
                    if (mLastProgressNotified != progress && !isInterrupted()) {
                        mLastProgressNotified = progress;
                        mProgressNotifier.onDownloadProgress(progress);
                    }
                }

                // An interrupted task ends without posting success, so no setup starts for it.
                if (!isInterrupted()) {
                    mProgressNotifier.onDownloadSuccess();
                }
            } catch (InterruptedIOException e) {
                // An interrupted blocking read deletes the partial file without reporting an
                // error.
                mTarget.delete();
            } catch (final Exception e) {
                mProgressNotifier.onError(e);
            } finally {
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
        }
    }

    /**
     * The steps a download or a lite-mode switch reports; ProgressNotifier calls these on the main
     * thread.
     */
    public interface ProgressListener {

        /**
        * Téléchargement de la mise à jour.
        */
        void onDownloadStart(final int downloadMode);

        /**
        * Mise à jour de la progression du téléchargement.
        *
        * @param progress
        *            Progression en pourcentage.
        */
        void onDownloadProgress(final int progress);

        /**
        * Le téléchargement de la dernière version est terminé.
        */
        void onDownloadSuccess();

        /**
        * Début de la configuration de la nouvelle base de données.
        */
        void onSetupStart();

        /**
        * Base de données mise à jour.
        */
        void onSetupSuccess();

        /**
        * Suppression de la base de données complète
        */
        void onDeleteStart();

        /**
        * Base de données complète supprimée
        */
        void onDeleteSuccess();

        /**
        * Une erreur est survenue.
        *
        * @param throwable
        *            L'erreur.
        */
        void onError(final Exception throwable);

        /**
        * Annuler
        */
        void onCancel();

    }

    /**
     * Given to bound clients by onBind; as an inner class it reaches the service's notifier and
     * cancelTask directly.
     */
    public class DatabaseServiceBinder extends Binder {

        public void registerProgressCallback(final ProgressListener progressListener) {
            mProgressNotifier.registerCallback(progressListener);
        }

        public void unregisterProgressCallback(final ProgressListener progressListener) {
            mProgressNotifier.unregisterCallback(progressListener);
        }

        public void cancelTask() {
            DatabaseService.this.cancelTask();
        }

        /**
         * Returns the mode from the latest start intent: 0 for NONE, 1 for SWITCH or 2 for UPDATE,
         * and 0 before any start.
         */
        public int getCurrentDownloadMode()  {
            return mDownloadMode;
        }

    }

}
