/*
 * Keeps an in-memory, process-wide cache of parks fetched from ParksRepositoryCloudGateway, valid
 * for five minutes after each successful load. getCache and loadCache lock on the static list,
 * reload it when it is empty or expired, and hand out a copy; each successful load broadcasts
 * ACTION_PARKS_READY. getAll and getPark run this on the IO scheduler and deliver results on the
 * Android main thread. getFromCache and isNotUpToDate only inspect the current contents and never
 * load.
 */
package net.garvotia.data.gateway.file;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.data.gateway.cloud.ParksRepositoryCloudGateway;
import net.garvotia.data.model.Park;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;

/**
 * Cache des parkings.
 */
public class ParksFileGateway {

    /**
     * Broadcast after every successful load so listeners can read the fresh cache.
     */
    public static final String ACTION_PARKS_READY = "ParksFileGateway.ACTION_PARKS_READY";

    private final static String TAG = LogUtil.makeLogTag(ParksFileGateway.class);
    private static final long CACHE_LIMIT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Static, so all instances share it, and it doubles as the lock for loading and clearing.
     */
    private static final List<Park> sCache = new ArrayList<>();
    /**
     * Starting at 0 makes the cache count as expired until the first successful load.
     */
    private static long sDateLimit = 0;

    public boolean isNotUpToDate() {
        final long currentTime = System.currentTimeMillis();
        // The comparison is strict, so the cache is still current at exactly the limit.
        return currentTime > sDateLimit;
    }

    public List<Park> getCache() {
        return sCache;
    }

    /**
     * Recherche un parking à partir de son identifiant
     *
     * @param id l'identifiant du parking
     */
    public Optional<Park> getFromCache(long id) {
        // Once expired, an empty Optional is returned even if old parks remain in the list.
        if (isNotUpToDate()) {
            return new Optional<>(null);
        }
        else {
            return findPark(id, sCache);
        }
    }

    public Single<Optional<Park>> getPark(Context context, long id) {
        return getCache(context)
                .map(list -> findPark(id, list))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Linear scan by id; the first match wins.
     */
    private Optional<Park> findPark(long id, List<Park> list) {
        for (Park park : list) {
            if (park.getId() == id) {
                return new Optional<>(park);
            }
        }
        return new Optional<>(null);
    }

    /**
     * Obtient la liste des parkings.
     */
    public Single<List<Park>> getAll(final Context context) {
        return getCache(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<List<Park>> getCache(final Context context) {
        return Single.fromCallable(() -> {
            synchronized (sCache) {
                final long currentTime = System.currentTimeMillis();
                // Checks before calling loadCache, which repeats the check because it is public;
                // Java monitors are reentrant, so the nested lock does not block.
                if (sCache.isEmpty() || currentTime > sDateLimit) {
                    loadCache(currentTime, context);
                }
                // A copy is returned, so later clears or reloads do not change what the caller
                // holds.
                return new ArrayList<>(sCache);
            }
        });
    }

    public void loadCache(long currentTime, Context context) {
        synchronized (sCache) {
            if (sCache.isEmpty() || currentTime > sDateLimit) {
                // The list is emptied before fetching; if the fetch fails, it stays empty and
                // sDateLimit is unchanged, so the next call tries again.
                sCache.clear();
                final ParksRepositoryCloudGateway cloudGateway = new ParksRepositoryCloudGateway();
                try {
                    // blockingGet holds the lock while the network call runs, so other cache
                    // callers wait.
                    final List<Park> list = cloudGateway.getAll(context).blockingGet();
                    sCache.addAll(list);
                    // Example: a load at 1,000 ms sets the limit to 301,000 ms, five minutes
                    // later.
                    sDateLimit = currentTime + CACHE_LIMIT_MILLIS;
                    context.sendBroadcast(new Intent(ACTION_PARKS_READY));
                } catch (Exception e) {
                    CrashlyticsUtils.logException(e);
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * sDateLimit is left as is, but the empty list alone forces getCache to reload.
     */
    public void clearCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }
}
