/*
 * Serves traffic entries from the database gateway, and most reads first call checkCache, which
 * refetches from the cloud in the background when the stored update time is older than one hour.
 * The check never delays the read: the caller gets the current database contents, and registered
 * listeners are told when a refetch or a local insert completes. A static flag skips starting a
 * check while one is marked in progress, and the listener list is static too, so both are shared
 * across instances. contains, getUnreadInstantTraffics and getForecastsForDailyTraffic skip the
 * check.
 */
package net.garvotia.data.repository;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.garvotia.data.gateway.cloud.TrafficsCloudGateway;
import net.garvotia.data.gateway.database.TrafficsDatabaseGateway;
import net.garvotia.data.model.Traffic;
import net.garvotia.utils.LogUtil;

public class TrafficsRepository {

    private static final String TAG = LogUtil.makeLogTag(TrafficsRepository.class);

    /**
     * 3,600,000 ms.
     */
    private static final long CACHE_TTL = TimeUnit.HOURS.toMillis(1);
    private static final AtomicBoolean CACHE_CHECKING = new AtomicBoolean(false);
    /**
     * A plain list: registering the same listener twice notifies it twice, and unregister removes
     * one occurrence per call.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    public static final String ACTION_NEW_TRAFFIC = "net.garvotia.action.NEW_TRAFFIC";

    public interface Listener {
        void onTrafficUpdated();
    }

    private final TrafficsCloudGateway mTrafficsCloudGateway;
    private final TrafficsDatabaseGateway mTrafficsDatabaseGateway;

    public TrafficsRepository() {
        mTrafficsCloudGateway = new TrafficsCloudGateway();
        mTrafficsDatabaseGateway = new TrafficsDatabaseGateway();
    }

    public void register(final Listener listener) {
        LISTENERS.add(listener);
    }

    public void unregister(final Listener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Listeners run only when the insert completes, not when it fails.
     */
    public Completable insert(final Traffic traffic) {
        return mTrafficsDatabaseGateway.insert(traffic)
                .doOnComplete(this::dispatchTrafficUpdated);
    }

    /**
     * Returns what the database holds now, even if stale; data from a refresh started here reaches
     * callers through listeners.
     */
    public Single<List<Traffic>> getAll() {
        checkCache();
        return mTrafficsDatabaseGateway.getAll();
    }

    public Single<List<String>> getDisturbedRouteCodes() {
        checkCache();
        return mTrafficsDatabaseGateway.getDisturbedRouteCodes();
    }

    public Single<List<Traffic>> getByRouteAndOngoing(final String routeCode) {
        checkCache();
        return mTrafficsDatabaseGateway.getByRouteAndOngoing(routeCode);
    }

    public Single<List<Traffic>> getByRoute(final String routeCode) {
        checkCache();
        return mTrafficsDatabaseGateway.getByRoute(routeCode);
    }

    public Single<List<Traffic>> getInstants() {
        return getByType(Traffic.Type.INSTANT);
    }

    public Single<Boolean> contains(final Traffic traffic) {
        return mTrafficsDatabaseGateway.contains(traffic);
    }

    public Single<List<Traffic>> getForecasts() {
        return getByType(Traffic.Type.FORECAST);
    }

    public Single<List<Traffic>> getForecastByRoute(final String route) {
        checkCache();
        return mTrafficsDatabaseGateway.getForecastByRoute(route);
    }

    public Single<List<Traffic>> getUnreadInstantTraffics(final String route) {
        return mTrafficsDatabaseGateway.getUnreadInstantTraffics(route);
    }

    public Single<List<Traffic>> getForecastsForDailyTraffic(final String route) {
        return mTrafficsDatabaseGateway.getDailyTraffic(route);
    }

    private Single<List<Traffic>> getByType(final Traffic.Type type) {
        checkCache();
        return mTrafficsDatabaseGateway.getByType(type);
    }

    /**
     * With an update time of 10:00, a call at 11:00:01 gives 3,600,001 ms elapsed, over the TTL,
     * so a fetch runs; exactly one hour does not.
     */
    private void checkCache() {
        if (CACHE_CHECKING.get()) {
            return;
        }
        // Reading the update time runs on the io scheduler, so checkCache returns at once.
        mTrafficsDatabaseGateway.getUpdatedAt()
                .subscribeOn(Schedulers.io())
                .flatMapCompletable(date -> {
                    if (System.currentTimeMillis() - date.getTime() > CACHE_TTL) {
                        return fetchAll().doOnComplete(this::dispatchTrafficUpdated);
                    } else {
                        // Listeners are only notified after a fetch, not when the data is
                        // fresh. The checking flag stays set until the chain terminates.
                        return Completable.complete();
                    }
                })
                .doOnSubscribe(disposable -> CACHE_CHECKING.set(true))
                .doFinally(() -> CACHE_CHECKING.set(false))
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                        // Listeners are called after a fetch, on the scheduler thread, not on
                        // the main thread.
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors from the date read or the fetch are only logged; doFinally still
                        // clears the flag.
                        Log.w(TAG, "checkCache: " + throwable.getMessage());
                    }
                });
    }

    /**
     * Runs on the thread that completed the Completable, iterating the shared list without a lock.
     */
    private void dispatchTrafficUpdated() {
        for (final Listener listener : LISTENERS) {
            listener.onTrafficUpdated();
        }
    }

    /**
     * synchronized covers only building the chain, not running it; the cloud list is passed to the
     * database gateway's replace.
     */
    public synchronized Completable fetchAll() {
        return mTrafficsCloudGateway.getAll()
                .flatMapCompletable(mTrafficsDatabaseGateway::replace);
    }

    public Completable markAllAsRead() {
        return mTrafficsDatabaseGateway.markAllAsRead();
    }

    /**
     * The cloud's result for the post is inserted locally; unlike insert, this does not notify
     * listeners.
     */
    public Completable post(final Traffic traffic) {
        return mTrafficsCloudGateway.post(traffic)
                .flatMapCompletable(mTrafficsDatabaseGateway::insert);
    }
}
