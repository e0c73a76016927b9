/*
 * Picks when an itinerary search applies: depart at, arrive by, or the last trip of the day.
 * mCurrentDate holds the chosen day, which the day arrows, the date picker and the reset button
 * change; each of them ends in onDateChanged to refresh the label. The time picker holds hour and
 * minute, and the radio group's listener shows or hides the date and time controls for each mode.
 * On OK, the request's flags and time are set from these controls, and the request is sent to the
 * target fragment's onActivityResult, where getItineraryRequest reads it.
 */
package net.garvotia.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.Date;

import net.garvotia.R;
import net.garvotia.data.model.ItineraryRequest;
import net.garvotia.utils.CalendarUtils;

public class ItineraryTimeDialogFragment extends DialogFragment {

	/**
	 * One key serves both the arguments bundle and the result intent.
	 */
	private static final String KEY_ITINERARY_REQUESTS = "ItineraryTimeDialogFragment.ITINERARY_REQUESTS";

	private ItineraryRequest mItineraryRequest;
	/**
	 * Now by default, replaced in onCreate by the request's time; only its day counts until OK,
	 * when the picker's hour and minute are applied.
	 */
	private Date mCurrentDate;

	public static ItineraryRequest getItineraryRequest(final Intent data) {
		return data.getParcelableExtra(KEY_ITINERARY_REQUESTS);
	}

	public static ItineraryTimeDialogFragment create(final ItineraryRequest itineraryRequest) {
		ItineraryTimeDialogFragment fragment = new ItineraryTimeDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable(KEY_ITINERARY_REQUESTS, itineraryRequest);
		fragment.setArguments(args);

		return fragment;
	}

	// Ui
	private RadioGroup mQuantumGroup;
	private TimePicker mTimePicker;
	private TextView mDateTextView;
	private ImageView mPrevious;
	private View mLastItineraryView;
	private View mResetNowButton;
	private View mDateBar;

	public ItineraryTimeDialogFragment() {
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Acapulco_AlertDialog);
		mCurrentDate = new Date();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if(args != null) {
			mItineraryRequest = args.getParcelable(KEY_ITINERARY_REQUESTS);
			// createView and the OK handler both dereference the request, so build the fragment
			// through create.
			mCurrentDate = mItineraryRequest.getTime();
		}
	}

	public View createView() {
		final LayoutInflater inflater = LayoutInflater.from(
				new ContextThemeWrapper(getActivity(), getTheme()));
		View view = inflater.inflate(R.layout.dialog_itinerary_time, null);

		mResetNowButton = view.findViewById(R.id.resetNow);
		mResetNowButton.setOnClickListener(v -> onResetDateTime());

		mDateBar = view.findViewById(R.id.itineraryDateBar);
		view.findViewById(R.id.itineraryDateNext).setOnClickListener(v -> onDateIncrement());
		mPrevious = view.findViewById(R.id.itineraryDatePrevious);
		mPrevious.setOnClickListener(v -> onDateDecrement());

		mDateTextView = view.findViewById(R.id.itineraryDate);
		// DatePickerDialog and Calendar both count months from 0, so the values pass straight
		// through in both directions.
		mDateTextView.setOnClickListener(v -> {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(mCurrentDate);

            final DatePickerDialog dialog = new DatePickerDialog(
                    requireContext(),
                    (view1, year, month, dayOfMonth) -> setDate(year, month, dayOfMonth),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        });
		// Needs mDateTextView and mPrevious, which are assigned just above.
		onDateChanged();

		final Calendar cal = Calendar.getInstance();
		cal.setTime(mCurrentDate);

		mTimePicker = view.findViewById(R.id.timePicker);
		// The 12 or 24 hour display follows the device setting.
		mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		mLastItineraryView = view.findViewById(R.id.lastAvailableTransit);

		mQuantumGroup = view.findViewById(R.id.quantum);
		// The listener is set before the initial check below, so that check also applies the
		// matching visibilities. Last trip hides the date bar and time picker with INVISIBLE,
		// which keeps their space, and removes the reset button with GONE. An unknown id throws.
		mQuantumGroup.setOnCheckedChangeListener((group, checkedRadio) -> {
            switch (checkedRadio) {
                case R.id.quantumDepartAt:
                case R.id.quantumArriveBy:
                    mDateBar.setVisibility(View.VISIBLE);
                    mTimePicker.setVisibility(View.VISIBLE);
                    mLastItineraryView.setVisibility(View.GONE);
                    mResetNowButton.setVisibility(View.VISIBLE);
                    break;
                case R.id.quantumLast:
                    mDateBar.setVisibility(View.INVISIBLE);
                    mTimePicker.setVisibility(View.INVISIBLE);
                    mLastItineraryView.setVisibility(View.VISIBLE);
                    mResetNowButton.setVisibility(View.GONE);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        });
		// Last trip takes precedence over arrive-by; neither flag means depart at.
		if(mItineraryRequest.isLastTrip()) {
			mQuantumGroup.check(R.id.quantumLast);
		}
		else if(mItineraryRequest.isArriveBy()) {
			mQuantumGroup.check(R.id.quantumArriveBy);
		}
		else {
			mQuantumGroup.check(R.id.quantumDepartAt);
		}

		return view;
	}

	/**
	 * Resets both the day and the picker to the current moment.
	 */
	private void onResetDateTime() {
		final Calendar cal = Calendar.getInstance();
		mCurrentDate = cal.getTime();
		mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		onDateChanged();
	}

	/**
	 * Starts from now and replaces only year, month and day, so the clock part is the current
	 * time: picking the 12th at 14:05 gives the 12th at 14:05. On OK, the picker's hour and minute
	 * replace that time.
	 */
	private void setDate(final int year, final int month, final int day) {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);

		mCurrentDate = cal.getTime();

		onDateChanged();
	}

	private void onDateIncrement() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(mCurrentDate);
		// add carries into the next month or year, so December 31 plus one day gives January 1.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		mCurrentDate = calendar.getTime();

		onDateChanged();
	}

	/**
	 * Reachable only while the previous arrow is enabled, and onDateChanged disables it on today.
	 */
	private void onDateDecrement() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(mCurrentDate);
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		mCurrentDate = calendar.getTime();

		onDateChanged();
	}

	private void onDateChanged() {
		// Today and tomorrow get fixed labels, and other days show weekday and date. Only the
		// today case disables and greys the previous arrow, so the arrows cannot step from today
		// to an earlier day.
		if(DateUtils.isToday(mCurrentDate.getTime())) {
			mDateTextView.setText(R.string.ui_datetime_today);
			mPrevious.setEnabled(false);
			mPrevious.setColorFilter(Color.LTGRAY);
		}
		else if(CalendarUtils.isTomorrow(mCurrentDate)) {
			mDateTextView.setText(R.string.ui_datetime_tomorrow);
			mPrevious.setEnabled(true);
			mPrevious.setColorFilter(null);
		}
		else {
			String str = DateUtils.formatDateTime(getActivity(), mCurrentDate.getTime(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
			mDateTextView.setText(str);
			mPrevious.setEnabled(true);
			mPrevious.setColorFilter(null);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MaterialDialog.Builder(getActivity())
	            .customView(createView(), false)
	            .positiveText(android.R.string.ok)
	            .negativeText(android.R.string.cancel)
	            .onPositive((dialog, which) -> {
					// With no target, OK closes the dialog with the request unchanged.
					final Fragment targetFragment = getTargetFragment();
					if (targetFragment == null) {
						return;
					}

					// Holds the current moment; it is used only for the last-trip time.
					final Calendar calendar = Calendar.getInstance();
					switch (mQuantumGroup.getCheckedRadioButtonId()) {
						case R.id.quantumArriveBy:
							mItineraryRequest.setArriveBy(true);
							mItineraryRequest.setLastTrip(false);
							break;
						case R.id.quantumDepartAt:
							mItineraryRequest.setArriveBy(false);
							mItineraryRequest.setLastTrip(false);
							break;
						case R.id.quantumLast:
							mItineraryRequest.setArriveBy(true);
							mItineraryRequest.setLastTrip(true);

							// Last trip asks for arrival by 03:00 on the calendar day after now,
							// whatever day was chosen: OK at 22:10 on the 5th gives 03:00 on the
							// 6th.
							calendar.add(Calendar.DAY_OF_YEAR, 1);
							calendar.set(Calendar.HOUR_OF_DAY, 3);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);

							mItineraryRequest.setTime(calendar.getTime());
							break;
						default :
							throw new IllegalArgumentException();
					}

					// Other modes combine the chosen day with the picker's hour and minute.
					// Seconds and milliseconds stay as they were in mCurrentDate.
					if (!mItineraryRequest.isLastTrip()) {
						final Calendar calendarTime = Calendar.getInstance();
						calendarTime.setTime(mCurrentDate);
						calendarTime.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
						calendarTime.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());

						mCurrentDate = calendarTime.getTime();
						mItineraryRequest.setTime(mCurrentDate);
					}

					final Intent intent = new Intent();
					intent.putExtra(KEY_ITINERARY_REQUESTS, mItineraryRequest);
					// Calls the target directly with the request code given through
					// setTargetFragment.
					targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				})
	            .onNegative((dialog, which) -> dialog.dismiss())
	            .build();
	}
}
