/*
 * Supplies schedules for a line, direction and stop. It reads the local database first and falls
 * back to a cloud download, which is written to the database and then read back. Single.concat
 * subscribes to the cloud source only after the database one, and first or firstOrError stops at
 * the first non-empty list, so the download runs only when the database returns nothing.
 * mergeRealtimeSchedules combines a schedule list with the stop's real-time departures fetched
 * from the cloud.
 */
package net.garvotia.proxy;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.data.gateway.cloud.SchedulesCloudGateway;
import net.garvotia.data.gateway.database.SchedulesDatabaseGateway;
import net.garvotia.data.model.RealtimeSchedule;
import net.garvotia.data.model.Schedule;
import net.garvotia.data.model.Stop;
import net.garvotia.utils.CalendarUtils;
import net.garvotia.utils.LogUtil;

public class SchedulesProxy {

	private static final String TAG = LogUtil.makeLogTag(SchedulesProxy.class);


	private final SchedulesDatabaseGateway mSchedulesDatabaseGateway;
	private SchedulesCloudGateway mSchedulesController;


    public SchedulesProxy() {
		mSchedulesDatabaseGateway = new SchedulesDatabaseGateway();
		mSchedulesController = new SchedulesCloudGateway();
	}

	/**
	 * If both sources are empty the result is an empty list; an error from either source reaches
	 * the caller.
	 */
	public Single<List<Schedule>> getSchedules(final Context context, final Date tripDay, final long lineId, final String direction, final long stopId) {
		final Single<List<Schedule>> fromDatabase = mSchedulesDatabaseGateway.getSchedules(tripDay, lineId, direction, stopId);
		final Single<List<Schedule>> fromCloud = fetchSchedules(context, tripDay, lineId, direction, stopId);

		return Single.concat(fromDatabase, fromCloud)
				.filter(isEmpty())
				.first(new ArrayList<>());
	}

    /**
     * Same order as getSchedules, but when both lists are empty the Single fails with
     * firstOrError's NoSuchElementException.
     */
    public Single<List<Schedule>> getNextSchedules(final Context context, final Date tripDay, final long lineId, final String direction, final long stopId) {
        final Single<List<Schedule>> fromDatabase = mSchedulesDatabaseGateway.getNextSchedules(tripDay, lineId, direction, stopId);
        final Single<List<Schedule>> fromCloud = fetchNextSchedules(context, tripDay, lineId, direction, stopId);

        return Single.concat(fromDatabase, fromCloud)
				.filter(isEmpty())
				.firstOrError();
    }

	/**
	 * Downloads all schedules for the line and stop, not only the requested day or direction, and
	 * inserts them; completes when the insert does.
	 */
	private Completable fetch(final Context context, final long lineId, final long stopId) {
		return mSchedulesController.getSchedules(context, lineId, stopId).flatMapCompletable(mSchedulesDatabaseGateway::insert);
	}

	private Single<List<Schedule>> fetchSchedules(final Context context, final Date tripDay, final long lineId, final String direction, final long stopId) {
		return fetch(context, lineId, stopId)
				.andThen(mSchedulesDatabaseGateway.getSchedules(tripDay, lineId, direction, stopId));
	}

    private Single<List<Schedule>> fetchNextSchedules(final Context context, final Date tripDay, final long lineId, final String direction, final long stopId) {
		return fetch(context, lineId, stopId)
                .andThen(mSchedulesDatabaseGateway.getNextSchedules(tripDay, lineId, direction, stopId));
    }

	/**
	 * Lets only non-empty lists pass the filter.
	 */
	private Predicate<List<Schedule>> isEmpty() {
		return result -> !result.isEmpty();
	}

	/**
	 * Zips the stop's default direction, the given list and the real-time list; an error from the
	 * real-time request fails the result.
	 */
	public Single<List<Schedule>> mergeRealtimeSchedules(final Context context, final Stop stop, final List<Schedule> schedules) {
		final Single<String> defaultDirection = Single.just(stop.getDirectionName());
		final Single<List<Schedule>> schedulesObs = Single.just(schedules);
		final Single<List<RealtimeSchedule>> realtimeObs = getRealTime(context, stop);

		return Single.zip(defaultDirection, schedulesObs, realtimeObs, mergeRealtimeSchedules());
	}

	private Function3<String, List<Schedule>, List<RealtimeSchedule>, List<Schedule>> mergeRealtimeSchedules() {
		return new Function3< String, List<Schedule>, List<RealtimeSchedule>, List<Schedule> >() {
			@Override
			public List<Schedule> apply(String defaultDirection, List<Schedule> schedules, List<RealtimeSchedule> realtimesSchedules) throws Exception {
				// Only logs when run on the main thread; the merge still proceeds.
				checkWorkerThread();

				// When either side is null or empty, the theoretical list is returned as the same
				// object.
				if (schedules == null || schedules.isEmpty()) {
					return schedules;
				}
				if (realtimesSchedules == null || realtimesSchedules.isEmpty()) {
					return schedules;
				}

				final Date tripDay = new Date();
				long nowMillis = CalendarUtils.nowTruncateToMinuteInMillis();

				// Index of the first theoretical schedule not covered by the real time ones.
				List<Schedule> mergedSchedules = new ArrayList<>();
				final RealtimeSchedule latestRealtimeSchedule = realtimesSchedules.get(realtimesSchedules.size() - 1);
				final int realTimeSchedulesStopIndex = findRealtimeCoverageIndex(latestRealtimeSchedule, schedules);
				final Schedule.Builder begin = new Schedule.Builder();
				// Each real-time entry becomes a schedule departing now, truncated to the minute,
				// plus its delay in minutes; that time is also stored as its real-time departure.
				for (RealtimeSchedule realTimeSchedule : realtimesSchedules) {
					Date realTimeDeparture = new Date(nowMillis + TimeUnit.MINUTES.toMillis(realTimeSchedule.delay));
					begin.setDeparture(realTimeDeparture);
					begin.setTripDay(tripDay);
					// A destination is set only when it differs from the stop's default direction;
					// otherwise it is cleared, as the builder is shared by every entry.
					begin.setDestination(equals(defaultDirection, realTimeSchedule.directionName) ? null : realTimeSchedule.directionName);

					Schedule mergedSchedule = begin.build();
					mergedSchedule.setRealTimeDeparture(realTimeDeparture);
					mergedSchedules.add(mergedSchedule);
				}

				// Theoretical schedules before the coverage index are dropped, since the real-time
				// entries take their place.
				mergedSchedules.addAll(schedules.subList(realTimeSchedulesStopIndex, schedules.size()));
				return mergedSchedules;
			}

			private boolean equals(Object o1, Object o2) {
				return o1 == o2 || (o1 != null && o1.equals(o2));
			}

			// Returns the index of the first theoretical schedule strictly later than the latest
			// real-time departure. It returns one index further when that schedule is less than
			// two minutes away, so that schedule counts as covered. With schedules 10:00, 10:10
			// and 10:20: a real-time 10:11 returns 2 and keeps 10:20; 10:19 returns 3 and also
			// drops 10:20; 9:55 returns 0 and keeps all; 10:20 or later returns 3.
			private int findRealtimeCoverageIndex(RealtimeSchedule realTimeSchedule, List<Schedule> schedules) {
				final Date realTimeDeparture = new Date(CalendarUtils.nowTruncateToMinuteInMillis() + TimeUnit.MINUTES.toMillis(realTimeSchedule.delay));

				int j = 0;
				while (j < schedules.size()) {
					final Date scheduleTime = schedules.get(j++).getDeparture();
					if (realTimeDeparture.before(scheduleTime)) {
						// j has already been incremented, so j - 1 is the schedule just read, the
						// first one later than the real-time departure.
						if (j > 0) {
							Date matchedDeparture = schedules.get(j - 1).getDeparture();
							final long diffMillis = Math.abs(realTimeDeparture.getTime() - matchedDeparture.getTime());
							final long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diffMillis);
							if (diffMinutes < 2) {
								++j;
							}
						}
						return j - 1;
					}
				}
				// All theoretical schedules are covered.
				return schedules.size();
			}

			private void checkWorkerThread() {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					Log.w(TAG, "⚠ Main thread!");

					for (StackTraceElement stackTraceElements : Thread.currentThread().getStackTrace()) {
						Log.w(TAG, stackTraceElements.toString());
					}
				}
			}
		};
	}

	private Single<List<RealtimeSchedule>> getRealTime(Context context, Stop stop) {
		final SchedulesCloudGateway gateway = new SchedulesCloudGateway();
		return gateway.getRealTime(context, stop);
	}

}
