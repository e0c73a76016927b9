/*
 * Handles Firebase Cloud Messaging for the app. It stores each new registration token and routes
 * messages by sender topic. "/topics/system" messages carry an action that triggers a database
 * update, a traffic refetch or an onboarding flag reset. "/topics/global" messages are parsed into
 * a Traffic. On the IO scheduler the traffic is checked against TrafficsRepository, and if it is
 * not already stored it is saved and possibly shown through TrafficNotificationsManager. Several
 * steps read shared preferences: the stored token, whether traffic notifications are on, and the
 * followed route codes.
 */
package net.garvotia.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.data.model.Traffic;
import net.garvotia.data.model.TrafficTarget;
import net.garvotia.data.repository.TrafficsRepository;
import net.garvotia.helper.StateHelper;
import net.garvotia.helper.UpdaterHelper;
import net.garvotia.manager.TrafficNotificationsManager;
import net.garvotia.manager.UserTokenManager;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;

public class NaoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = LogUtil.makeLogTag(NaoFirebaseMessagingService.class);

    @Override
    public void onNewToken(String token) {
        // apply() writes asynchronously; a later token replaces this value under the same key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit()
                .putString(getString(R.string.settings_gcmToken), token)
                .apply();
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final String from = message.getFrom();
        // Routing uses only the sender string; messages from any other sender are logged and
        // dropped.
        if ("/topics/global".equals(from)) {
            onTrafficReceived(message);
        } else if ("/topics/system".equals(from)) {
            onSystemReceived(message);
        } else {
            Log.w(TAG, String.format("Topic not supported : '%s'", from));
        }
    }

    private void onSystemReceived(final RemoteMessage message) {

        final Map<String, String> data = message.getData();

        final String action = data.get("action");
        if (action == null) {
            Log.w(TAG, "No action found.");
        } else {
            // The action is logged before dispatch, so actions that match no case below are still
            // counted but otherwise ignored.
            AnswerUtils.logSystemNotificationReceived(action);

            switch (action) {
                case "database.update": {
                    onActionDatabaseUpdate();
                    break;
                }
                case "traffics.reset": {
                    onActionTrafficsReset();
                    break;
                }
                case "traffics.onboarding.reset": {
                    onActionTrafficsOnboardingReset(data);
                    break;
                }
            }
        }
    }

    private void onActionDatabaseUpdate() {
        // Below Lollipop, where JobScheduler is unavailable, updater state is reset and the update
        // starts right away. From Lollipop on, the update is deferred as a job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UpdaterHelper updaterHelper = new UpdaterHelper(this);
            updaterHelper.reset();

            Intent intent = new Intent(this, UpdaterService.class);
            startService(intent);

            AnswerUtils.logDatabaseUpdateScheduled(null);
        } else {
            ComponentName serviceComponent = new ComponentName(getPackageName(), DatabaseUpdateJobService.class.getName());
            JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
            // Spread the updates over the next two hours
            final long nextIn = TimeUnit.MINUTES.toMillis(new Random().nextInt(120));
            builder.setMinimumLatency(nextIn);

            final JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // Job id 1 is fixed, so a later database.update message replaces a still-pending
                // job instead of adding another.
                jobScheduler.schedule(builder.build());
            }

            AnswerUtils.logDatabaseUpdateScheduled(nextIn);
        }
    }

    /**
     * Results are handled on the main thread. Completion needs no action, and failures are only
     * logged.
     */
    private void onActionTrafficsReset() {
        final TrafficsRepository trafficsRepository = new TrafficsRepository();
        trafficsRepository.fetchAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    private void onActionTrafficsOnboardingReset(Map<String, String> data) {
        String userToken = data.get("user.token");
        if (userToken == null) {
            Log.w(TAG, "No user token found.");
            return;
        }

        UserTokenManager userTokenManager = new UserTokenManager();
        // The reset applies only on the device whose stored user token matches the one in the
        // message; others ignore it.
        if (userToken.equals(userTokenManager.getUserToken(this))) {
            StateHelper stateHelper = new StateHelper(this);
            stateHelper.setTrafficLivePostOnboardingShown(false);
        }
    }

    private void onTrafficReceived(final RemoteMessage message) {
        // A parsing failure is logged and reported here instead of escaping the messaging
        // callback.
        try {
            final Traffic traffic = parseTraffic(message);

            AnswerUtils.logTrafficNotificationReceived(traffic);

            // The existence check and both callbacks run on IO threads, so saving and notifying
            // happen off the main thread.
            isAlreadyLocal(traffic)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new DisposableSingleObserver<Boolean>() {
                        @Override
                        public void onSuccess(Boolean alreadyExists) {
                            if (!alreadyExists) {
                                onIsNotAlreadyLocal(traffic);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                            // A failed lookup is treated as "not stored", so the traffic is still
                            // saved and may be notified.
                            onIsNotAlreadyLocal(traffic);
                        }
                    });

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            CrashlyticsUtils.logException(ex);
        }
    }

    private Traffic parseTraffic(RemoteMessage message) {
        Gson gson = new Gson();

        Map<String, String> data = message.getData();
        Traffic traffic = new Traffic();
        traffic.id = data.get("id");
        traffic.title = data.get("title");
        traffic.message = data.get("message");
        // A missing or unparseable start date falls back to now; a missing end date stays null.
        traffic.dateStart = parseDate(data.get("dateStart"), new Date());
        traffic.dateEnd = parseDate(data.get("dateEnd"), null);
        traffic.sourceCode = data.get("sourceCode");
        traffic.sourceLabel = data.get("sourceLabel");
        traffic.sourcePicture = data.get("sourcePicture");
        traffic.userToken = data.get("userToken");
        traffic.targets = parseTargets(gson, data.get("targets"));
        traffic.type = Traffic.Type.fromString(data.get("type"));
        return traffic;
    }

    /**
     * The traffic is saved before any check, so it is stored even when no notification is shown.
     */
    private void onIsNotAlreadyLocal(final Traffic traffic) {
        save(traffic);

        // Three gates must all pass before display: notifications enabled, a followed route
        // matched, and traffic.isInstant() true.
        if (!PrefUtils.areTrafficNotificationsEnabled(this)) {
            return;
        }

        if (!hasFollowedRoutes(traffic)) {
            return;
        }

        if (!traffic.isInstant()) {
            return;
        }

        TrafficNotificationsManager notificationsManager = new TrafficNotificationsManager(getApplicationContext());
        notificationsManager.showNotification(this, traffic);

        AnswerUtils.logTrafficNotificationDisplayed(traffic);
    }

    private Single<Boolean> isAlreadyLocal(Traffic traffic) {
        final TrafficsRepository trafficsRepository = new TrafficsRepository();
        return trafficsRepository.contains(traffic);
    }

    private void save(final Traffic traffic) {
        final TrafficsRepository trafficsRepository = new TrafficsRepository();
        trafficsRepository.insert(traffic)
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
    }

    /**
     * Returns false when the user follows no routes. It returns true when the traffic has no
     * targets. Otherwise it needs at least one target route in the followed set. For example,
     * followed {"A","C"} with targets on "B","C" gives true, while targets on "B" alone give
     * false.
     */
    private boolean hasFollowedRoutes(final Traffic trafficInfos) {
        final Set<String> followedRoutes = getFollowedRouteCodes();
        if (followedRoutes == null || followedRoutes.isEmpty()) {
            return false;
        }

        if (!trafficInfos.hasTargets()) {
            // Always true if trafficInfos has no target.
            return true;
        } else {
            // Targets are reduced to a set, so repeated route codes are checked once.
            final Set<String> routeCodesSet = new HashSet<>();
            for (TrafficTarget target : trafficInfos.targets) {
                routeCodesSet.add(target.routeCode);
            }

            for (String routeCode : routeCodesSet) {
                if (followedRoutes.contains(routeCode)) {
                    return true;
                }
            }

            return false;
        }
    }

    private List<TrafficTarget> parseTargets(final Gson gson, final String targetsAsString) {
        // Both null and empty input return null instead of an empty list.
        if (TextUtils.isEmpty(targetsAsString)) {
            return null;
        }

        final Type listType = new TypeToken<List<TrafficTarget>>() {
        }.getType();
        return gson.fromJson(targetsAsString, listType);
    }

    /**
     * The Z in the pattern reads a numeric zone offset such as +0200; a missing string or a parse
     * failure both return defaultDate.
     */
    private synchronized Date parseDate(final String dateString, final Date defaultDate) {
        if (TextUtils.isEmpty(dateString)) {
            return defaultDate;
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        try {
            return format.parse(dateString);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return defaultDate;
    }

    private Set<String> getFollowedRouteCodes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns null when the preference was never set, which hasFollowedRoutes treats like an
        // empty set.
        return prefs.getStringSet(getString(R.string.settings_trafficNotificationRoutes), null);
    }
}
