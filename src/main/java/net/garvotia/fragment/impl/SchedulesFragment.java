/*
 * Shows the timetable of one stop as a list that grows day by day, starting at the given date.
 * Each load asks SchedulesProxy for one day on an IO thread and appends the result to the adapter
 * as a DaySchedules block on the main thread. Reaching the end of the list, or getting an empty
 * day while every row fits on screen, advances mDate by one day and loads again. mIsLoading keeps
 * those loads from overlapping, and mDisposables lets onDestroyView cancel any load still running.
 */
package net.garvotia.fragment.impl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvotia.R;
import net.garvotia.adapter.SchedulesArrayAdapter;
import net.garvotia.data.model.DaySchedules;
import net.garvotia.data.model.Schedule;
import net.garvotia.data.model.Stop;
import net.garvotia.dialog.ScheduleReminderDialogFragment;
import net.garvotia.fragment.StickyListFragment;
import net.garvotia.proxy.SchedulesProxy;
import net.garvotia.utils.CalendarUtils;
import net.garvotia.utils.ErrorUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.view.TimeTableView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Liste des horaires.
 *
 */
public class SchedulesFragment extends StickyListFragment {

	static final String TAG = LogUtil.makeLogTag(SchedulesFragment.class);

	private static final String ARGS_STOP = "SchedulesFragment.STOP";
	private static final String ARGS_DATE = "SchedulesFragment.DATE";

	private Stop mStop;
	/**
	 * Last day requested; it starts at the argument date and gains one day on each onScrollEnd, so
	 * a retry after an error reloads the day that failed.
	 */
	Date mDate;

	/**
	 * Set when a load starts and reset on success or error; onScrollEnd ignores scroll events
	 * while it is true, so at most one day is requested at a time.
	 */
	boolean mIsLoading;
	private SchedulesProxy mSchedulesProxy;

	SchedulesArrayAdapter mAdapter;

	/**
	 * Holds every load subscription so onDestroyView can cancel them together.
	 */
	private CompositeDisposable mDisposables = new CompositeDisposable();

	/**
	 * Listener de clic sur un horaire.
	 */
	private final TimeTableView.OnScheduleClickListener mOnScheduleClickListener = schedule -> {
		// Tapping a schedule opens a reminder dialog for this stop and that schedule.
		ScheduleReminderDialogFragment.create(mStop, schedule)
				.show(getFragmentManager(), "ScheduleReminderDialogFragment");
	};

	/**
	 * Listener d'écoute de l'affichage de l'horaire suivant.
	 */
	private final SchedulesArrayAdapter.OnNextScheduleOffsetListener mOnNextScheduleOffsetListener = offsetInPixel -> {
		Log.i(TAG, String.format("onNextScheduleOffset %d", offsetInPixel));
		// Posted so the scroll runs after the list has laid out the new rows; with an offset of
		// 120 the first row's top is set to -120 pixels, which brings the next schedule to the
		// top.
		getListView().post(() -> {
			getListView().setSelectionFromTop(0, -offsetInPixel);
		});
	};

	public SchedulesFragment() {
	}

	/**
	 * Permet de créer une nouvelle instance du fragment.
	 *
	 * @param stop L'arrêt.
	 * @param date La date à afficher.
	 * @return Une instance du fragment.
	 */
	public static SchedulesFragment create(final Stop stop, final Date date) {
		final SchedulesFragment fragment = new SchedulesFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARGS_STOP, stop);
		// A Bundle cannot hold a Date, so the time is stored in milliseconds and rebuilt in
		// onCreate.
		args.putLong(ARGS_DATE, date.getTime());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		mStop = args.getParcelable(ARGS_STOP);
		mDate = new Date(args.getLong(ARGS_DATE));
		mSchedulesProxy = new SchedulesProxy();
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts empty and only gets days appended; the stop's back color tints its
		// rows.
		mAdapter = new SchedulesArrayAdapter(getActivity(), mStop.getBackColor(), new ArrayList<>());
		mAdapter.setOnScheduleClickListener(mOnScheduleClickListener);
		mAdapter.setOnNextScheduleOffsetListener(mOnNextScheduleOffsetListener);

		setListAdapter(mAdapter);
		// Keeps the list hidden behind the progress indicator until the first day arrives or
		// fails.
		setListShownNoAnimation(false);

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View footer = inflater.inflate(R.layout.list_infinite_footer, null, false);
		// The footer is added as not selectable, so tapping it does nothing.
		getListView().addFooterView(footer, null, false);

		loadSchedules(mDate);
	}

	@Override
	public void onDestroyView() {
		// Cleared before super so that no callback can reach the views after they are gone.
		mDisposables.clear();
		super.onDestroyView();
	}

	@Override
	public void onScrollEnd() {
		super.onScrollEnd();

		if (mIsLoading) return;

		// CalendarUtils.addDay moves the date forward by one day before the request for that day
		// starts.
		mDate = CalendarUtils.addDay(mDate, 1);
		loadSchedules(mDate);
	}

	/**
	 * Permet de charger les horaires pour une certaine date.
	 *
	 * @param date La date à charger.
	 */
	final void loadSchedules(final Date date) {
		mIsLoading = true;

		// The day is fetched for the stop's route, direction and stop ids; doOnSubscribe puts the
		// subscription in mDisposables so clearing it stops the callbacks below.
		mSchedulesProxy.getSchedules(getActivity(), date, mStop.getRouteId(), mStop.getDirectionCode(), mStop.getStopId())
					   .subscribeOn(Schedulers.io())
					   .observeOn(AndroidSchedulers.mainThread())
					   .doOnSubscribe(mDisposables::add)
					   .subscribe(new DisposableSingleObserver<List<Schedule>>() {
						   @Override
						   public void onSuccess(List<Schedule> schedules) {
							   if (isDisposed()) return;

							   mAdapter.add(new DaySchedules(date, schedules));
							   setListShownNoAnimation(true);
							   mIsLoading = false;

							   // No schedules for this day and not enough rows to fill the screen: load the next day
							   final StickyListHeadersListView stickyListHeadersListView = getListView();
							   boolean restTime = schedules.isEmpty();

							   // Example: first visible 0, last visible 5 and 6 rows in total
							   // gives 5 - 0 + 1 = 6 >= 6, so the screen is not full and the next
							   // day is loaded at once; mIsLoading was reset just above, so
							   // onScrollEnd does not skip it.
							   if (restTime && stickyListHeadersListView.getLastVisiblePosition()
									   - stickyListHeadersListView.getFirstVisiblePosition() + 1 >= stickyListHeadersListView
									   .getCount()) {
								   onScrollEnd();
							   }
						   }

						   @Override
						   public void onError(Throwable e) {
							   if (isDisposed()) return;

							   Log.e(TAG, e.getMessage(), e);
							   final String errorMessage = getString(ErrorUtils.getNetworkErrorMessage(e));
							   // Before any day has been shown, the error replaces the empty list
							   // text; otherwise the days already shown stay and a Snackbar offers
							   // a retry.
							   if (mAdapter.isEmpty()) {
								   setListShownNoAnimation(true);
								   setEmptyText(errorMessage);
							   }
							   else {
								   if (getView() != null) {
									   // The Snackbar needs a view to attach to, so nothing is
									   // shown once the view is gone.
									   Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG)
											   .setAction(R.string.ui_refresh, view -> loadSchedules(mDate)).show();
								   }
							   }
							   mIsLoading = false;
						   }
					   });
	}
}
