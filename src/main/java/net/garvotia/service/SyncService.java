/*
 * Keeps the user's stop bookmarks in step across three copies: the local database, a per-account
 * JSON file in app storage, and a file in the Google Drive app folder. A static start call looks
 * up the primary account off the main thread, then starts the service with the account email and a
 * mode: sync, read or write. onStartCommand may clear the database first, then tries a silent
 * Google sign-in. If sign-in succeeds, the online strategy runs with a DriveManager; if it fails
 * or there is no account, the offline strategy runs instead. The strategy runs on its own thread,
 * after which the service broadcasts whether anything changed and stops itself.
 */
package net.garvotia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.garvotia.data.gateway.database.StopBookmarksDatabaseGateway;
import net.garvotia.data.model.Account;
import net.garvotia.data.model.Bookmarks;
import net.garvotia.data.model.StopBookmark;
import net.garvotia.helper.SyncHelper;
import net.garvotia.manager.AccountManager;
import net.garvotia.manager.DriveManager;
import net.garvotia.utils.Base64;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

import org.apache.commons.io.FileUtils;

public class SyncService extends Service {

    static private final String TAG = LogUtil.makeLogTag(SyncService.class);

    /**
     * Extras read by onStartCommand. A missing mode extra means MODE_SYNC, and a missing clear
     * flag means false.
     */
    private static final String EXTRA_ACCOUNT_NAME = "SyncService.ACCOUNT_NAME";
    private static final String EXTRA_CLEAR_DATABASE = "SyncService.CLEAR_DATABASE";
    private static final String EXTRA_MODE = "SyncService.MODE";

    /**
     * CONNECTION is sent after a successful sign-in and START before each Drive download.
     * END_WITH_CHANGES or END_WITHOUT_CHANGES is sent once a strategy has finished.
     */
    public static final String ACTION_SYNC_CONNECTION = "SyncService.ACTION_SYNC_CONNECTION";
    public static final String ACTION_SYNC_START = "SyncService.ACTION_SYNC_START";
    public static final String ACTION_SYNC_ERROR = "SyncService.ACTION_SYNC_ERROR";
    public static final String ACTION_SYNC_END_WITHOUT_CHANGES = "SyncService.ACTION_SYNC_END_WITHOUT_CHANGES";
    public static final String ACTION_SYNC_END_WITH_CHANGES = "SyncService.ACTION_SYNC_END_WITH_CHANGES";

    /**
     * Stands in as the account name when the intent has no account or an empty one, so the offline
     * bookmarks file still gets a name.
     */
    public static final String NO_ACCOUNT = "no-account";

    /**
     * Chooses which strategy method runThread calls: sync, read or write.
     */
    private static final int MODE_SYNC = 0;
    private static final int MODE_READ = 1;
    private static final int MODE_WRITE = 2;

    /**
     * Replaced on every start and shared by every strategy created afterwards.
     */
    private SyncHelper mSyncHelper;

    /**
     * Assigned only after a successful silent sign-in, so it is null until then. The offline
     * strategy never calls Drive, so a null value is harmless there.
     */
    private DriveManager mDriveManager;

    private String mAccountName;

    private File mBookmarksFile;

    /**
     * Invoked on the strategy thread after localToDatabase or clearDatabaseBookmarks rewrites the
     * database, so routes are derived from the new bookmarks.
     */
    private final OnDatabaseWrittenListener mOnDatabaseWrittenListener = () -> {
        logV("onDatabaseWritten");
        setupTrafficNotification();
    };

    private interface OnDatabaseWrittenListener {
        void onDatabaseWritten();
    }

    private int mMode = MODE_SYNC;

    /**
     * Maps a missing or empty extra to NO_ACCOUNT, so later code never sees a null account name.
     */
    private static String getAccountName(Intent intent) {
        final String accountName = intent.getStringExtra(EXTRA_ACCOUNT_NAME);
        return TextUtils.isEmpty(accountName) ? NO_ACCOUNT : accountName;
    }

    /**
     * The file sits at filesDir/bookmarks/<encoded name>, which gives each account, including
     * NO_ACCOUNT, its own file. getBytes uses the platform default charset.
     */
    private static File getBookmarksFile(Context context, String accountName) {
        final String encName = Base64.encode(accountName.getBytes());
        return new File(new File(context.getFilesDir(), "bookmarks"), encName);
    }

    public SyncService() {
        // empty
    }


    /**
     * Only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The account lookup runs on the io scheduler. No mode extra is set, so the service defaults
     * to MODE_SYNC. If the lookup fails, the error is only logged and the service is not started.
     */
    public static void start(Context context, boolean clearDatabase) {
        logI("start (clearDatabase : " + clearDatabase + ")");
        new AccountManager(context).getPrimaryAccount()
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableSingleObserver<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        final Intent intent = new Intent(context, SyncService.class);
                        intent.putExtra(SyncService.EXTRA_ACCOUNT_NAME, account.getEmail());
                        intent.putExtra(SyncService.EXTRA_CLEAR_DATABASE, clearDatabase);
                        context.startService(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    /**
     * Same account lookup as start, but the service runs in MODE_READ and the database is never
     * cleared.
     */
    public static void startRead(Context context) {
        logI("startRead");
        new AccountManager(context).getPrimaryAccount()
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableSingleObserver<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        final Intent intent = new Intent(context, SyncService.class);
                        intent.putExtra(SyncService.EXTRA_ACCOUNT_NAME, account.getEmail());
                        intent.putExtra(SyncService.EXTRA_MODE, SyncService.MODE_READ);
                        context.startService(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    /**
     * Same account lookup as start, but the service runs in MODE_WRITE, pushing the database out
     * to the file and, when signed in, to Drive.
     */
    public static void startWrite(Context context) {
        logI("startWrite");
        new AccountManager(context).getPrimaryAccount()
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableSingleObserver<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        final Intent intent = new Intent(context, SyncService.class);
                        intent.putExtra(SyncService.EXTRA_ACCOUNT_NAME, account.getEmail());
                        intent.putExtra(SyncService.EXTRA_MODE, SyncService.MODE_WRITE);
                        context.startService(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent means the system is restarting a sticky service with no pending start, so
        // there is nothing to run.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // The mode and file of this start are handed down to its strategy thread, so a later start
        // cannot change what this one runs.
        mMode = intent.getIntExtra(EXTRA_MODE, MODE_SYNC);

        // Set only by start(); startRead and startWrite never clear the database.
        final boolean clearDatabase = intent.getBooleanExtra(EXTRA_CLEAR_DATABASE, false);
        logI(String.format(Locale.ENGLISH, "onStartCommand (mode : %d, clear database : %b)", mMode, clearDatabase));

        // Each start gets a fresh helper, and this field is what connectGoogleDrive and the
        // strategies read later.
        mSyncHelper = new SyncHelper();
        mAccountName = SyncService.getAccountName(intent);
        mBookmarksFile = SyncService.getBookmarksFile(getApplicationContext(), mAccountName);

        logI(String.format("Account name : %s, file : %s (exists : %b)", mAccountName,
                mBookmarksFile, mBookmarksFile.exists()));
        final int mode = mMode;
        final File bookmarksFile = mBookmarksFile;

        // Clearing happens before the NO_ACCOUNT check. After it, a Drive sign-in is tried even
        // without an account, and a failed sign-in falls back to the offline strategy.
        if (clearDatabase) {
            mSyncHelper.clearDatabase(getApplicationContext()).subscribe(new DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    connectGoogleDrive(mode, bookmarksFile);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                    // A failed clear still goes on to sync, so the database keeps its old content.
                    connectGoogleDrive(mode, bookmarksFile);
                }
            });
        } else if (SyncService.NO_ACCOUNT.equalsIgnoreCase(mAccountName)) {
            // Without an account there is nothing to sign in with, so the offline strategy runs
            // directly.
            onNotSignedIn(mode, bookmarksFile);
        } else {
            connectGoogleDrive(mode, bookmarksFile);
        }

        // Sticky, so the system may restart the service after it is killed. A restart arrives with
        // a null intent and ends at the check above.
        return START_STICKY;
    }

    /**
     * Asks silently for the Drive app-folder scope for mAccountName; no UI is shown. The result
     * picks onSignedIn or onNotSignedIn, and both are given the mode and file of this start.
     */
    private void connectGoogleDrive(final int mode, final File bookmarksFile) {
        logV("Connecting to Google Drive...");
        final GoogleSignInClient googleSignInClient = GoogleSignIn
                .getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .setAccountName(mAccountName)
                        .requestEmail()
                        .build());
        googleSignInClient.silentSignIn()
                .continueWith(task -> {
                    // On a failed sign-in getResult throws, which fails the continuation task and
                    // routes to the failure listener below.
                    GoogleSignInAccount googleAccount = task.getResult();
                    if (googleAccount != null) {
                        mDriveManager = new DriveManager(getApplicationContext(), googleAccount);
                        sendBroadcast(ACTION_SYNC_CONNECTION);
                        onSignedIn(mode, bookmarksFile);
                    } else {
                        // Reached when sign-in completes without an account.
                        onNotSignedIn(mode, bookmarksFile);
                    }
                    return null;
                })
                .addOnFailureListener(e -> {
                    // Covers sign-in failures and any exception thrown inside the continuation.
                    logE("connectGoogleDrive", e);
                    onNotSignedIn(mode, bookmarksFile);
                });
    }

    /**
     * Records in preferences which account the bookmarks now belong to, then runs the online
     * strategy with the Drive manager set just before.
     */
    public void onSignedIn(final int mode, final File bookmarksFile) {
        logI("onSignedIn");
        PrefUtils.setBookmarksAccount(getApplicationContext(), mAccountName);
        runStrategy(new OnSyncStrategy(getApplicationContext(), mSyncHelper, mDriveManager, mOnDatabaseWrittenListener), mode, bookmarksFile);
    }

    /**
     * Passes mDriveManager as it stands, possibly null; OffSyncStrategy never touches it.
     */
    public void onNotSignedIn(final int mode, final File bookmarksFile) {
        logI("onNotSignedIn");
        runStrategy(new OffSyncStrategy(getApplicationContext(), mSyncHelper, mDriveManager, mOnDatabaseWrittenListener), mode, bookmarksFile);
    }

    /**
     * Runs on a new thread because the strategies block on Tasks.await and blockingGet, and
     * Tasks.await may not run on the main thread.
     */
    private void runStrategy(final SyncStrategy strategy, final int mode, final File bookmarksFile) {
        logI("runStrategy " + strategy.getClass().getSimpleName());
        new Thread(() -> {
            boolean isSuccess;
            try {
                switch (mode) {
                    case MODE_READ:
                        logV("READ_MODE");
                        isSuccess = strategy.read(bookmarksFile);
                        break;
                    case MODE_WRITE:
                        logV("WRITE_MODE");
                        // write returns nothing, so a write that completes is reported as a
                        // change.
                        strategy.write(bookmarksFile);
                        isSuccess = true;
                        break;
                    default:
                        logV("SYNC_MODE");
                        isSuccess = strategy.sync(bookmarksFile);
                        break;
                }
            } catch (Exception e) {
                logE(e);
                // A thrown exception is also reported as a change, so listeners reload rather than
                // assume nothing moved.
                isSuccess = true;
            }
            // The result decides which end broadcast is sent before the service stops.
            stopAndSendBroadcast(isSuccess);
        }).start();
    }

    /**
     * Stops early once preferences say setup is no longer needed. Otherwise it collects each
     * distinct route code from the bookmarks and stores them as the routes to notify.
     */
    private void setupTrafficNotification() {
        logV("setupTrafficNotification");
        if (!PrefUtils.needTrafficNotificationsSetup(this)) {
            logV("Traffic notifications are already setup.");
            return;
        }

        final StopBookmarksDatabaseGateway gateway = new StopBookmarksDatabaseGateway();
        gateway.getBookmarks()
                .map(bookmarks -> {
                    // A set keeps each route once. For example, bookmarks on routes A, A and B
                    // give {A, B}.
                    final Set<String> trafficRoutes = new HashSet<>(bookmarks.size());
                    for (StopBookmark stopBookmark : bookmarks) {
                        if (trafficRoutes.contains(stopBookmark.getRouteCode())) {
                            continue;
                        }
                        trafficRoutes.add(stopBookmark.getRouteCode());
                    }
                    return trafficRoutes;
                })
                .subscribe(new DisposableSingleObserver<Set<String>>() {
                    @Override
                    public void onSuccess(Set<String> trafficRoutes) {
                        logV("Set traffic notifications for routes : " + trafficRoutes);
                        PrefUtils.setTrafficNotificationsRoutes(getApplicationContext(), trafficRoutes);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    /**
     * True sends END_WITH_CHANGES, false sends END_WITHOUT_CHANGES; in both cases the service then
     * stops.
     */
    private void stopAndSendBroadcast(final boolean hasChanged) {
        logI("stopAndSendBroadcast " + hasChanged);
        sendBroadcast(hasChanged ? ACTION_SYNC_END_WITH_CHANGES : ACTION_SYNC_END_WITHOUT_CHANGES);
        stopSelf();
    }

    private void sendBroadcast(final String action) {
        logI(String.format("sendBroadcast %s", action));
        sendBroadcast(new Intent(action));
    }

    @Override
    public void onDestroy() {
        logI("onDestroy");
        super.onDestroy();
    }

    /**
     * Shared copy steps between database, local file and Drive, used by both subclasses. Every
     * step blocks the calling thread until it completes.
     */
    private static abstract class SyncStrategy {

        private final Context mContext;
        private final SyncHelper mSyncHelper;
        private final DriveManager mDriveManager;
        private final OnDatabaseWrittenListener mOnDatabaseWrittenListener;

        SyncStrategy(Context context, SyncHelper syncHelper, DriveManager driveManager,
                     OnDatabaseWrittenListener onDatabaseWrittenListener) {
            mContext = context;
            mSyncHelper = syncHelper;
            mDriveManager = driveManager;
            mOnDatabaseWrittenListener = onDatabaseWrittenListener;
        }

        abstract boolean sync(final File file) throws Exception;

        abstract boolean read(final File file) throws Exception;

        abstract void write(final File file) throws Exception;

        /**
         * Blocks until the DriveManager task finishes. A failed task makes Tasks.await throw
         * ExecutionException.
         */
        void localToDrive(final File file) throws Exception {
            logV("localToDrive " + file.getAbsolutePath());
            Tasks.await(mDriveManager.syncFile(file));
        }

        /**
         * Serializes the database with Gson and compares the exact text with the file. Different
         * whitespace or field order counts as a difference. An empty file never matches, because
         * Gson always writes at least "null" or "{}".
         */
        boolean equalsToDatabase(final File bookmarksFile) throws IOException {
            String localBookmarks = bookmarksToJson(mSyncHelper.getBookmarks().blockingGet());
            String fileBookmarks = FileUtils.readFileToString(bookmarksFile, Charset.forName("UTF-8"));
            boolean equals = localBookmarks.equals(fileBookmarks);
            logV(String.format("equalsToDatabase : '%s' = %b", bookmarksFile.getAbsolutePath(), equals));
            return equals;
        }

        /**
         * An empty file parses to an empty Bookmarks, so the database is cleared rather than left
         * unchanged. The listener runs after the write.
         */
        void localToDatabase(final File bookmarksFile) throws IOException {
            logV("localToDatabase " + bookmarksFile.getAbsolutePath());
            String content = FileUtils.readFileToString(bookmarksFile, Charset.forName("UTF-8"));
            Bookmarks bookmarks = jsonToBookmarks(content);
            mSyncHelper.setBookmarks(mContext, bookmarks);
            mOnDatabaseWrittenListener.onDatabaseWritten();
        }

        /**
         * Broadcasts START before the download so listeners learn that Drive content is arriving.
         */
        void driveToLocal(final File file) throws Exception {
            logV("driveToLocal " + file.getAbsolutePath());
            mContext.sendBroadcast(new Intent(SyncService.ACTION_SYNC_START));
            Tasks.await(mDriveManager.downloadBookmarksTo(file));
        }

        /**
         * Writes the database as JSON, replacing the whole file. commons-io creates missing parent
         * folders.
         */
        void databaseToLocal(final File file) throws IOException {
            logV("databaseToLocal " + file.getAbsolutePath());
            final Bookmarks bookmarks = mSyncHelper.getBookmarks().blockingGet();
            FileUtils.write(file, bookmarksToJson(bookmarks), Charset.forName("UTF-8"));
        }

        /**
         * Writes an empty Bookmarks to the database and fires the same listener as a load from
         * file.
         */
        void clearDatabaseBookmarks() {
            logV("clearDatabaseBookmarks");
            mSyncHelper.setBookmarks(mContext, new Bookmarks());
            mOnDatabaseWrittenListener.onDatabaseWritten();
        }

        /**
         * May return null; getTime treats null as 0.
         */
        Date getDriveFileDate() throws ExecutionException, InterruptedException {
            return Tasks.await(mDriveManager.getModifiedDate());
        }

        boolean hasBookmarkFile() throws ExecutionException, InterruptedException {
            return Tasks.await(mDriveManager.hasBookmarkFile());
        }

        /**
         * An empty or null string maps to an empty Bookmarks instead of calling Gson.
         */
        private Bookmarks jsonToBookmarks(final String bookmarksJson) {
            logV(String.format("jsonToBookmarks : '%s'", bookmarksJson));
            if (TextUtils.isEmpty(bookmarksJson)) {
                return new Bookmarks();
            } else {
                return new Gson().fromJson(bookmarksJson, Bookmarks.class);
            }
        }

        private String bookmarksToJson(Bookmarks bookmarks) {
            final String json = new Gson().toJson(bookmarks);
            logV(String.format("bookmarksToJson : '%s'", json));
            return json;
        }
    }

    /**
     * Used after a successful sign-in; it moves data between Drive and the local file as well as
     * the local file and the database.
     */
    private static class OnSyncStrategy extends SyncStrategy {

        OnSyncStrategy(Context context, SyncHelper syncHelper, DriveManager driveManager,
                       OnDatabaseWrittenListener onDatabaseWrittenListener) {
            super(context, syncHelper, driveManager, onDatabaseWrittenListener);
        }

        @Override
        boolean sync(final File localFile) throws Exception {
            // Uploads alone leave this false. Only a first download or a database reload set it.
            boolean hasChanged = false;
            boolean localFileExists = localFile.exists();
            boolean driveFileExists = hasBookmarkFile();

            if (localFileExists && driveFileExists) {
                Date localFileDate, driveFileDate;
                driveFileDate = getDriveFileDate();
                localFileDate = new Date(localFile.lastModified());

                logV(String.format("Drive file date : %s %s.", driveFileDate, getTime(driveFileDate)));
                logV(String.format("Local file date : %s %s.", localFileDate, getTime(localFileDate)));

                // When both files exist, the newer one wins at whole-second precision. For
                // example, local 2000 ms against Drive 1999 ms gives 2 > 1, so the file is
                // uploaded. Local 1500 ms against Drive 1999 ms gives 1 = 1, so nothing moves.
                if (afterRounded(localFileDate, driveFileDate)) {
                    localToDrive(localFile);
                } else if (beforeRounded(localFileDate, driveFileDate)) {
                    driveToLocal(localFile);
                }
            } else if (localFileExists) {
                localToDrive(localFile);
            } else if (driveFileExists) {
                // Makes sure the bookmarks folder and the file exist before Drive content is
                // downloaded into it.
                localFile.getParentFile().mkdirs();
                localFile.createNewFile();
                driveToLocal(localFile);
                hasChanged = true;
            } else {
                logW("No bookmarks file found.");
            }

            // Runs after any transfer, so a file just downloaded or already newer locally is
            // loaded into the database when its text differs.
            if (localFile.exists() && !equalsToDatabase(localFile)) {
                localToDatabase(localFile);
                hasChanged = true;
            }

            return hasChanged;
        }

        /**
         * Takes the Drive copy only when there is no local file; an existing local file is never
         * refreshed from Drive. Returns true only when the database was rewritten.
         */
        @Override
        boolean read(final File localFile) throws Exception {
            if (!localFile.exists()) {
                logV("No local file found, fetching Drive's one.");
                try {
                    driveToLocal(localFile);
                } catch (FileNotFoundException e) {
                    logW("Can't read file : " + e.getMessage());
                }
            }

            if (localFile.exists()) {
                logV("Local file found.");
                if (!equalsToDatabase(localFile)) {
                    localToDatabase(localFile);
                    return true;
                }
            } else {
                logW("No local file found.");
            }
            return false;
        }

        /**
         * Database to file, then file to Drive, in that order so the upload carries the current
         * database.
         */
        @Override
        void write(final File localFile) throws Exception {
            databaseToLocal(localFile);
            localToDrive(localFile);
        }

        /**
         * Compares whole seconds, so a difference below one second is treated as equal.
         */
        private static boolean afterRounded(Date localFileDate, Date driveFileDate) {
            return roundToSeconds(getTime(localFileDate)) > roundToSeconds(getTime(driveFileDate));
        }

        private static boolean beforeRounded(Date localFileDate, Date driveFileDate) {
            return roundToSeconds(getTime(localFileDate)) < roundToSeconds(getTime(driveFileDate));
        }

        /**
         * Integer division drops the milliseconds instead of rounding, for example 1999 becomes 1.
         */
        private static long roundToSeconds(long time) {
            return time / 1000L;
        }

        /**
         * Null counts as time 0, so a missing Drive date makes any local file look newer.
         */
        private static long getTime(Date date) {
            return date == null ? 0 : date.getTime();
        }
    }

    /**
     * Used without sign-in; works only between the local file and the database and never calls
     * Drive.
     */
    private static class OffSyncStrategy extends SyncStrategy {

        OffSyncStrategy(Context context, SyncHelper syncHelper, DriveManager driveManager,
                        OnDatabaseWrittenListener onDatabaseWrittenListener) {
            super(context, syncHelper, driveManager, onDatabaseWrittenListener);
        }

        /**
         * Loads the file into the database only when the text differs, and reports true only then.
         */
        @Override
        boolean sync(final File localFile) throws IOException {
            if (localFile.exists()) {
                logV("Local file found.");
                if (!equalsToDatabase(localFile)) {
                    localToDatabase(localFile);
                    return true;
                }
            } else {
                logW("No local file found.");
            }
            return false;
        }

        /**
         * Loads the file without comparing it first, so it reports true whenever the file exists.
         */
        @Override
        boolean read(final File localFile) throws IOException {
            boolean hasChanged = false;
            if (localFile.exists()) {
                localToDatabase(localFile);
                hasChanged = true;
            } else {
                // With no file the database is emptied, yet false is returned.
                clearDatabaseBookmarks();
            }
            return hasChanged;
        }

        /**
         * Only refreshes the local file, because there is no Drive to push to.
         */
        @Override
        void write(final File localFile) throws IOException {
            databaseToLocal(localFile);
        }
    }

    /**
     * Log helpers write to the Crashlytics log at the matching level.
     */
    private static void logV(String message) {
        Crashlytics.log(Log.VERBOSE, TAG, message);
    }

    private static void logI(String message) {
        Crashlytics.log(Log.INFO, TAG, message);
    }

    private static void logW(String message) {
        Crashlytics.log(Log.WARN, TAG, message);
    }

    /**
     * Records the exception in Crashlytics as well as logging the message.
     */
    private static void logE(String message, Throwable t) {
        Crashlytics.log(Log.ERROR, TAG, message + ": " + t.getClass().getSimpleName() + " : " + t.getMessage());
        //noinspection deprecation
        Crashlytics.logException(t);
    }

    private static void logE(Throwable t) {
        Crashlytics.log(Log.ERROR, TAG, t.getMessage());
        //noinspection deprecation
        Crashlytics.logException(t);
    }
}
