/*
 * Downloads schedules for bookmarked stops that have none stored yet, and reports progress by
 * broadcast. All bookmarks are read from the database. Stops that already have schedules are
 * skipped with no broadcast. For each other stop, schedules are fetched from the cloud gateway and
 * inserted into the database, one stop at a time. FETCH is sent when each fetch is subscribed,
 * then READY or ERROR with the stop id. One COMPLETE with no stop id ends the run.
 */
package net.garvotia.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.garvotia.data.gateway.cloud.SchedulesCloudGateway;
import net.garvotia.data.gateway.database.SchedulesDatabaseGateway;
import net.garvotia.data.gateway.database.StopBookmarksDatabaseGateway;
import net.garvotia.data.model.StopBookmark;
import net.garvotia.utils.LogUtil;

public class SchedulesService extends IntentService {

    private static final String TAG = LogUtil.makeLogTag(SchedulesService.class);

    /**
     * Key for the long stop id carried by the FETCH, READY and ERROR broadcasts; COMPLETE has no
     * stop id.
     */
    public static final String EXTRA_STOP_ID = "net.garvotia.service.SchedulesService.EXTRA_STOP_ID";

    public static final String ACTION_SCHEDULES_FETCH = "SchedulesService.ACTION_SCHEDULES_FETCH";
    public static final String ACTION_SCHEDULES_READY = "SchedulesService.ACTION_SCHEDULES_READY";
    public static final String ACTION_SCHEDULES_COMPLETE = "SchedulesService.ACTION_SCHEDULES_COMPLETE";
    public static final String ACTION_SCHEDULES_ERROR = "SchedulesService.ACTION_SCHEDULES_ERROR";

    public SchedulesService() {
        super("SchedulesService");
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        final SchedulesDatabaseGateway schedulesDatabaseGateway = new SchedulesDatabaseGateway();
        final SchedulesCloudGateway schedulesCloudGateway = new SchedulesCloudGateway();

        final StopBookmarksDatabaseGateway stopBookmarksDatabaseGateway = new StopBookmarksDatabaseGateway();
        // Blocks on the IntentService worker thread until the bookmarks are loaded.
        final List<StopBookmark> bookmarks = stopBookmarksDatabaseGateway.getBookmarks()
                .blockingGet();

        for (final StopBookmark stop : bookmarks) {
            final Boolean bHasSchedules = schedulesDatabaseGateway
                    .hasSchedules(stop.getRouteId(), stop.getStopId())
                    .blockingGet();
            // A stop with stored schedules is skipped quietly, so listeners hear nothing about it.
            if (bHasSchedules) {
                continue;
            }

            // Each fetch runs on the io scheduler and is awaited before the next stop, so READY or
            // ERROR for every stop is sent before COMPLETE.
            final CountDownLatch latch = new CountDownLatch(1);
            schedulesCloudGateway
                    .getSchedules(getApplicationContext(), stop)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMapCompletable(schedulesDatabaseGateway::insert)
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            sendBroadcast(ACTION_SCHEDULES_FETCH, stop.getStopId());
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                            sendBroadcast(ACTION_SCHEDULES_ERROR, stop.getStopId());
                            // The latch counts down on error as well as on success, so one failed
                            // stop does not stop the loop.
                            latch.countDown();
                        }

                        @Override
                        public void onComplete() {
                            sendBroadcast(ACTION_SCHEDULES_READY, stop.getStopId());
                            latch.countDown();
                        }
                    });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the remaining stops are skipped, but
                // COMPLETE is still sent after the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
        sendBroadcast(new Intent(ACTION_SCHEDULES_COMPLETE));
    }

    /**
     * Wraps a progress action with the stop id under EXTRA_STOP_ID.
     */
    private void sendBroadcast(@NonNull String action, long stopId) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STOP_ID, stopId);
        sendBroadcast(intent);
    }
}
