package net.garvotia.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;
import android.util.Log;

import io.reactivex.observers.DisposableSingleObserver;

import net.garvotia.R;
import net.garvotia.activity.MainActivity;
import net.garvotia.data.gateway.cloud.DatabaseUpdateCloudGateway;
import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.DatabaseVersion;
import net.garvotia.helper.UpdaterHelper;
import net.garvotia.utils.Connectivity;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.NaoNotificationBuilder;

/**
 * Service permettant la mise à jour de la base de données.
 * Ce service est chargé de :
 * <ul>
 * <li>détecter s'il y a des mises à jour via le gestionnaire : {@link UpdaterHelper} ;</li>
 * <li>déclencher le téléchargement de la base de données si le périphérique est connecté en wifi ;</li>
 * <li>notifier de la mise à jour disponible.</li>
 * </ul>
 */
public class UpdaterService extends IntentService {

    private static final String TAG = LogUtil.makeLogTag(UpdaterService.class);

    public static final String EXTRA_DATABASE_VERSION = "net.garvotia.service.UpdaterService.EXTRA_DATABASE_VERSION";
    public static final String ACTION_UPDATE_AVAILABLE = "net.garvotia.service.UpdaterService.ACTION_UPDATE_AVAILABLE";

    public UpdaterService() {
        super("UpdaterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final UpdaterHelper updaterHelper = new UpdaterHelper(getApplication());
        // When a check is due, the server is queried. Otherwise the last version remembered by the
        // helper is compared again with the local database, so no network call is made.
        if (updaterHelper.needCheck()) {
            // Vérification des mises à jour depuis le serveur
            checkForUpdate(updaterHelper);
        } else {
            final DatabaseVersion lastDatabaseVersionAvailable = updaterHelper.getLastDatabaseVersionAvailable();
            // Il y a une mise à jour de la base de données déjà connue
            if (lastDatabaseVersionAvailable != null) {
                checkForUpdate(lastDatabaseVersionAvailable);
            }
        }
    }

    /**
     * Vérifie si une mise à jour de la base de données est disponible.
     *
     * @param databaseVersion Version de la base de données.
     */
    private void checkForUpdate(final DatabaseVersion databaseVersion) {
        final MetaDatabaseGateway metaDatabaseGateway = new MetaDatabaseGateway();
        metaDatabaseGateway.getDatabaseVersion().subscribe(new DisposableSingleObserver<String>() {
            @Override
            public void onSuccess(String lastCachedDatabaseVersion) {
                // The version string comes from the local database metadata. Nothing happens
                // unless the remembered version is newer. Errors are only logged.
                if (databaseVersion.isNewerThan(lastCachedDatabaseVersion)) {
                    onUpdateAvailable(databaseVersion);
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, error.getMessage(), error);
            }
        });
    }

    /**
     * Vérifie depuis le serveur si une mise à jour de la base de données est disponible.
     *
     * @param updaterHelper {@link UpdaterHelper}
     */
    private void checkForUpdate(final UpdaterHelper updaterHelper) {
        final DatabaseUpdateCloudGateway databaseUpdateCloudGateway = new DatabaseUpdateCloudGateway();
        databaseUpdateCloudGateway.getLastDatabaseVersion(getApplicationContext()).subscribe(new DisposableSingleObserver<DatabaseVersion>() {
            @Override
            public void onSuccess(DatabaseVersion databaseVersion) {
                // The check is recorded only on success, whether or not an update was found. A
                // failed request stores nothing.
                if (databaseVersion.isNewer()) {
                    onUpdateAvailable(databaseVersion);
                }
                updaterHelper.updateLastCheck(databaseVersion);
            }

            @Override
            public void onError(Throwable e) {
                Log.w(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Effectue les actions en cas de mise à jour disponible.
     *
     * @param databaseVersion Version de la base de données.
     */
    private void onUpdateAvailable(final DatabaseVersion databaseVersion) {
        // On Wi-Fi the download starts at once, with no notification and no broadcast. Otherwise
        // the user is notified, a download is scheduled for an unmetered network, and listeners
        // get the version in the broadcast.
        if (Connectivity.isConnectedWifi(getApplicationContext())) {
            // La base de données doit se télécharger
            startService(new Intent(this, DatabaseService.class));
        } else {
            showUpdateAvailableNotification(databaseVersion);
            scheduleDatabaseDownloadOnWifi();
            Intent broadcastIntent = new Intent(ACTION_UPDATE_AVAILABLE);
            broadcastIntent.putExtra(EXTRA_DATABASE_VERSION, databaseVersion);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Planifie le téléchargement de la base de données sur une connexion Wifi.
     */
    private void scheduleDatabaseDownloadOnWifi() {
        // Planifier le téléchargement si en WiFi
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // JobScheduler exists only from API 21. Older devices get the notification and the
            // broadcast but no scheduled download.
            return;
        }

        final JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        final ComponentName serviceComponent = new ComponentName(getPackageName(), DatabaseUpdateJobService.class.getName());
        // Job id 1 must stay distinct from the widget job, which uses id 2. Scheduling again with
        // the same id replaces the pending job instead of adding a second one.
        final JobInfo jobInfo = new JobInfo.Builder(1, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Affiche la notification de mise à jour.
     *
     * @param databaseVersion Version de la base de données.
     */
    private void showUpdateAvailableNotification(final DatabaseVersion databaseVersion) {
        final Intent downloadIntent = new Intent(getApplicationContext(), DatabaseService.class);
        // FLAG_ONE_SHOT lets this intent be sent only once. The request code 0 does not clash with
        // the settings intent, because one targets a service and the other an activity.
        final PendingIntent pIntentDownload = PendingIntent.getService(getApplicationContext(), 0, downloadIntent, PendingIntent.FLAG_ONE_SHOT);

        final Intent settingsIntent = MainActivity.createForSettings(getApplicationContext());
        final PendingIntent pIntentSettings = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, PendingIntent.FLAG_ONE_SHOT);

        // The size is given in bytes and formatted for the user's locale.
        final String notificationText = getString(R.string.ui_database_versionSize,
                databaseVersion.getVersion(),
                Formatter.formatFileSize(getApplicationContext(), databaseVersion.getSize()));

        final NotificationCompat.Builder builder = new NaoNotificationBuilder(this, "4_misc", true)
                .addAction(android.R.drawable.stat_sys_download_done, getText(R.string.ui_download), pIntentDownload)
                .setContentTitle(getText(R.string.ui_database_updateAvailable))
                .setTicker(getText(R.string.ui_database_updateAvailable))
                .setContentIntent(pIntentSettings)
                .setContentText(notificationText)
                .setAutoCancel(true);

        final NotificationManager mNotifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 2 is fixed, so a later update notification replaces the earlier one rather than
        // stacking.
        mNotifManager.notify(2, builder.build());
    }

}
