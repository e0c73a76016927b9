/*
 * Caches the bike list fetched by BicloosCloudGateway in a static list that stays fresh for five
 * minutes. Each cloud emission refills that list, stores a copy through the database gateway,
 * resets the expiry and broadcasts ACTION_BIKES_READY. The cloud stream is shared, so subscribers
 * that overlap reuse one upstream request. getAll prefers a fresh, non-empty cache and only
 * subscribes to the cloud when the cache emits nothing. The cache and its expiry are static and
 * thus common to all instances.
 */
package net.garvotia.data.repository;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.data.gateway.cloud.BicloosCloudGateway;
import net.garvotia.data.gateway.database.BicloosDatabaseGateway;
import net.garvotia.data.model.Bicloo;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;

public class BikesRepository {

    public static final String ACTION_BIKES_READY = "BikesRepository.ACTION_BIKES_READY";

    private static final String TAG = LogUtil.makeLogTag(BikesRepository.class);
    /**
     * 300,000 ms.
     */
    private static final long CACHE_LIMIT_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Starts at 0, so the cache counts as stale until the first cloud emission.
     */
    private static long sDateLimit;
    private static final List<Bicloo> sCache = Collections.synchronizedList(new ArrayList<>());

    private final BicloosDatabaseGateway mDatabaseGateway;
    private Observable<List<Bicloo>> mFromCloud;

    /**
     * A fetch at time T sets the limit to T + 300,000, so at T + 300,001 this returns true.
     */
    public boolean isNotUpToDate() {
        return sCache.isEmpty() || System.currentTimeMillis() > sDateLimit;
    }

    /**
     * A copy lets callers iterate without holding the synchronized list's lock.
     */
    public List<Bicloo> getCache() {
        return new ArrayList<>(sCache);
    }

    public BikesRepository() {
        mDatabaseGateway = new BicloosDatabaseGateway();
        mFromCloud = new BicloosCloudGateway()
                .getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .share();
    }

    /**
     * Subscribes only for the side effects in fromCloud; the observer ignores results, and errors
     * are already logged there.
     */
    public void loadCache(final Context context) {
        fromCloud(context)
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<List<Bicloo>>() {
                    @Override
                    public void onNext(List<Bicloo> bicloos) {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Never starts a fetch; a stale or empty cache gives an empty Optional.
     */
    public Optional<Bicloo> getFromCache(final long bicloo) {
        if (isNotUpToDate()) {
            return new Optional<>(null);
        }

        return findBike(bicloo, sCache);
    }

    public Single<Optional<Bicloo>> getBicloo(final Context context, final long bicloo) {
        return getAll(context)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(list -> findBike(bicloo, list));
    }

    private Optional<Bicloo> findBike(long bicloo, List<Bicloo> list) {
        for (final Bicloo bike : list) {
            if (bike.getId() == bicloo) {
                return new Optional<>(bike);
            }
        }
        return new Optional<>(null);
    }

    /**
     * concat reaches the cloud only when the cache emits nothing; if the cloud completes without a
     * list, firstOrError fails with NoSuchElementException.
     */
    public Single<List<Bicloo>> getAll(final Context context) {
        return Observable.concat(fromCache(), fromCloud(context))
                .firstOrError();
    }

    private Observable<List<Bicloo>> fromCache() {
        // Emits a snapshot copy of the shared list, taken at subscription time.
        return Observable.fromCallable(this::getCache)
                .filter(list -> !list.isEmpty() && !isNotUpToDate());
    }

    /**
     * These callbacks are attached after share(), so they run once for each subscriber of the
     * returned stream, not once per upstream emission.
     */
    private Observable<List<Bicloo>> fromCloud(final Context context) {
        return mFromCloud.doOnNext(bicloos -> {
            sCache.clear();
            sCache.addAll(bicloos);
            // The database receives its own copy, separate from the shared cache.
            mDatabaseGateway.insert(new ArrayList<>(sCache));
            // The expiry moves forward only after the cache has been refilled.
            sDateLimit = System.currentTimeMillis() + CACHE_LIMIT_MILLIS;

            final Intent updateIntent = new Intent(ACTION_BIKES_READY);
            context.sendBroadcast(updateIntent);
        }).doOnError(throwable -> Log.e(TAG, throwable.getMessage(), throwable));
    }
}
