/*
 * Manages the app's SQLite file, which is not built with schema SQL but put in place whole, either
 * copied from a bundled asset or moved from a downloaded file. getReadableDatabase and
 * getWritableDatabase first run ensureDatabase under a process-wide lock; it picks the source,
 * records the resulting version through UpdateHelper and removes older data files, and only then
 * does the base helper open the file. A corruption handler rebuilds the file from the asset. Every
 * replacement of the main file also clears the bookmark account preferences.
 */
package net.garvotia.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.helper.UpdateHelper;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

import org.apache.commons.io.IOUtils;

/**
 * Point d'entrée de la base de données.
 *
 */
public class CoreDatabase extends SQLiteOpenHelper {

    private static final String TAG = LogUtil.makeLogTag(CoreDatabase.class);

    /** Mode de téléchargement lite. */
    public static final String MODE_LITE = "lite";
    /** Mode de téléchargement complet. */
    public static final String MODE_FULL = "full";

    /**
     * A file with this name in the database directory counts as a pending replacement and is moved
     * over the main file by the next ensureDatabase.
     */
    public static final String DB_NAME_DOWNLOAD = "download.db";
    /**
     * Names both the installed file and the asset it is copied from; cleanupOldDatabase removes
     * other files whose names start with data-.
     */
    private static final String DB_NAME = "data-4.8.db";

    /** Lock sur la création de la base de données. */
    private static final Object sDatabaseLock = new Object();
    /** Indique si la base de données est initialisée. */
    private static volatile boolean sDatabaseInitialized = false;

    private final Context mContext;
    /**
     * Schema version given to the base helper, also saved as the current version after an asset
     * copy.
     */
    private final int mDatabaseVersion;

    private final File mDatabaseFile;
    private final File mDownloadFile;

    public CoreDatabase(final Context context) {
        super(context,
                DB_NAME,
                null,
                408,
                db -> {
                    // Runs when SQLite reports the file as corrupt: the damaged file and its
                    // companion files are removed and the asset copy takes their place.
                    Log.w(TAG, "Database corrupted : " + db.getPath());
                    final File databaseFile = context.getDatabasePath(DB_NAME);
                    deleteDatabase(databaseFile);
                    copyAssetsDatabase(context, databaseFile);
                });
        mContext = context;
        mDatabaseVersion = 408;

        mDatabaseFile = mContext.getDatabasePath(DB_NAME);
        mDownloadFile = mContext.getDatabasePath(DB_NAME_DOWNLOAD);
    }

    /**
     * Deletes the file together with its -journal, -shm and -wal companions and any sibling named
     * like it plus -mj. Returns true if at least one file was removed and false if none existed; a
     * null file is rejected.
     */
    private static boolean deleteDatabase(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        int deleted = 0;
        deleted |= file.delete() ? 1 : 0;
        deleted |= new File(file.getPath() + "-journal").delete() ? 1 : 0;
        deleted |= new File(file.getPath() + "-shm").delete() ? 1 : 0;
        deleted |= new File(file.getPath() + "-wal").delete() ? 1 : 0;

        final File dir = file.getParentFile();
        if (dir != null) {
            final String prefix = file.getName() + "-mj";
            final File[] files = dir.listFiles(pathname -> pathname.getName().startsWith(prefix));
            if (files != null) {
                for (final File masterJournal : files) {
                    deleted |= masterJournal.delete() ? 1 : 0;
                }
            }
        }
        return deleted != 0;
    }

    /**
     * Copie un fichier depuis les assets dans le répertoire de base de
     * données du package courant.
     *
     * @param context Contexte.
     * @param dbFile  Fichier de destination.
     */
    private static void copyAssetsDatabase(final Context context,
                                           final File dbFile) {
        try {
            // Clearing old files first keeps a stale journal or WAL file from being applied to the
            // freshly copied data.
            deleteDatabase(dbFile);
            dbFile.getParentFile().mkdirs();
            dbFile.createNewFile();

            // Copie la base embarquée dans l'APK vers
            // le répertoire de bases de données du package
            onMainDatabaseDeleted(context);
            final FileOutputStream os = new FileOutputStream(dbFile);
            IOUtils.copy(context.getAssets().open(DB_NAME), os);
            IOUtils.closeQuietly(os);
        } catch (final IOException e) {
            // Any IOException from preparing or copying is rethrown unchecked, so the call that
            // opens the database fails.
            throw new RuntimeException("Error creating source database", e);
        }
    }

    private static void copyDownloadDatabase(final Context context,
                                             final File source,
                                             final File destination) {
        try {
            deleteDatabase(destination);
            destination.getParentFile().mkdirs();
            destination.createNewFile();
            onMainDatabaseDeleted(context);
            // When the rename succeeds, the download file no longer exists, so the next
            // ensureDatabase does not repeat this step.
            source.renameTo(destination.getAbsoluteFile());
        } catch (final IOException e) {
            throw new RuntimeException("Error creating source database", e);
        }
    }

    private static void onMainDatabaseDeleted(final Context context) {
        PrefUtils.clearBookmarksAccount(context);
    }

    @Override
    public void onConfigure(final SQLiteDatabase db) {
        super.onConfigure(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        Crashlytics.setInt("database.version", db.getVersion());

	}
	
	@Override
    public SQLiteDatabase getReadableDatabase() {
        // The file must be in place before the base helper opens it, so ensureDatabase runs first.
        ensureDatabase();
        return super.getReadableDatabase();
    }

	@Override
    public SQLiteDatabase getWritableDatabase() {
        ensureDatabase();
        return super.getWritableDatabase();
    }

    /**
     * S'assure que la base de données soit bien crée.
     */
    private void ensureDatabase() {
        // This only logs when called on the main thread; the work below still runs there.
        checkWorkerThread();
        // The lock and the flag are static, so all instances share a single initialization per
        // process, which is run again when the file is missing or a download is waiting.
        synchronized (sDatabaseLock) {
            // Vérifie l'initialisation de la base
            if (!sDatabaseInitialized || !mDatabaseFile.exists() || mDownloadFile.exists()) {

                final UpdateHelper updateHelper = new UpdateHelper();
                final UpdateHelper.UpdateType needUpdate = updateHelper.needUpdate(mContext);
                // An asset copy is needed when the file is absent or UpdateHelper reports anything
                // other than UP_TO_DATE.
                final boolean needCopyAssets = !mDatabaseFile.exists() || !UpdateHelper.UpdateType.UP_TO_DATE.equals(needUpdate);

                // A pending download takes priority over the asset, even when an asset copy would
                // also be needed.
                if (mDownloadFile.exists()) {
                    CoreDatabase.copyDownloadDatabase(mContext, mDownloadFile, mDatabaseFile);
                    // A downloaded file's version is read from its own metadata instead of using
                    // the bundled constant.
                    commitDatabaseVersion(mContext, updateHelper);
                    cleanupOldDatabase();
                } else if (needCopyAssets) {
                    CoreDatabase.copyAssetsDatabase(mContext, mDatabaseFile);
                    updateHelper.saveCurrentVersion(mContext, mDatabaseVersion);
                    cleanupOldDatabase();
                }

                cleanupOldDatabase();
                // The flag is set only after the file is in place, so an exception thrown above
                // leaves the next call to try again.
                sDatabaseInitialized = true;
            }
        }
    }

    private void cleanupOldDatabase() {
        final File directory = mDatabaseFile.getParentFile();

        // Matches names that start with data- but not with the current name: data-4.7.db is
        // removed, while data-4.8.db-journal is kept.
        final File[] files = directory.listFiles((dir, name) -> name.startsWith("data-") && !name.startsWith(DB_NAME));
        for (final File file : files) {
            file.delete();
        }

    }

    private void checkWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "⚠ Main thread!");
            for (final StackTraceElement e : Thread.currentThread().getStackTrace()) {
                Log.w(TAG, e.toString());
            }
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // No tables are created here, because the schema arrives with the copied file; only the
        // version is recorded.
        Crashlytics.setInt("database.version", db.getVersion());
    }

    private void commitDatabaseVersion(final Context context, final UpdateHelper updateHelper) {
        try {
            final MetaDatabaseGateway metaDatabaseGateway = new MetaDatabaseGateway();
            metaDatabaseGateway.getDatabaseVersion().subscribe(version -> {
                final String[] splittedVersion = version.split("\\.");
                // A major.minor string such as 4.8 becomes 4 * 100 + 8 = 408, the same encoding as
                // the constant given to the base helper.
                final int dbVersion = Integer.parseInt(splittedVersion[0]) * 100 + Integer.parseInt(splittedVersion[1]);
                updateHelper.saveCurrentVersion(context, dbVersion);
            });
        } catch (final Exception e) {
            // Exceptions raised in this block are logged and not rethrown, so the file swap that
            // came before still stands.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default downgrade handling, which throws, so a
     * file carrying a higher version still opens.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * No migration runs here; a newer schema arrives by replacing the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
