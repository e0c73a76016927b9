/*
 * Lets the user pick how many minutes before a scheduled departure to be reminded, then sets an
 * alarm that starts ReminderService at that moment. Arguments carry the stop and schedule;
 * onCreate reads them, loads the minute offsets and starts a location client. createView builds
 * the grid and preselects an offset through selectBestCandidate, which favours the user's own tap,
 * then an estimate from the current location to the stop, then a middle default, and steps down
 * past disabled entries. A time-change receiver and location callbacks rerun that selection and
 * refresh the summary, and the OK button turns the checked offset into the alarm time.
 */
package net.garvotia.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.adapter.ReminderAdapter;
import net.garvotia.data.model.Schedule;
import net.garvotia.data.model.Stop;
import net.garvotia.service.ReminderService;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PermissionUtils;

/**
 * Implements the connection and location callbacks itself, so the client built in onCreate reports
 * back to this fragment.
 */
public class ScheduleReminderDialogFragment extends DialogFragment implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    private static final String TAG = LogUtil.makeLogTag(ScheduleReminderDialogFragment.class);

    private static final String STOP_KEY = "ScheduleReminderDialogFragment.STOP";
    private static final String SCHEDULE_KEY = "ScheduleReminderDialogFragment.SCHEDULE";

    private Stop mStop;
    private Schedule mSchedule;
    private Date mDeparture;
    private ReminderAdapter mReminderAdapter;
    private TextView mSummary;
    private TextView mMessage;
    private GridView mGridView;
    private MDButton mPositiveButton;

    /**
     * Offsets in minutes from R.array.reminder_values, indexed like the grid;
     * getBestCandidateByDistance binary searches it, so it must be sorted ascending.
     */
    private int[] mValues;

    /**
     * Set by onTooLate and read when the dialog is shown, because onTooLate can run from
     * createView before the positive button exists.
     */
    private boolean mIsTooLate;

    private java.text.DateFormat mTimeFormat;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last location passed to onLocationChanged; it may be null, and the receiver reuses it so a
     * time tick keeps the location-based choice.
     */
    private Location mCurrentLocation;
    private FusedLocationProviderApi mFusedLocationProviderApi;

    /**
     * Fires on each minute tick and on clock or time zone changes; the adapter redraws its
     * entries, then the selection and summary are recomputed from the stored location.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            mReminderAdapter.notifyDataSetChanged();
            mGridView.setItemChecked(selectBestCandidate(mCurrentLocation), true);
            setSummary();
        }
    };

    /**
     * Final, so it is filled in the constructor; onResume registers the receiver with it.
     */
    private final IntentFilter mIntentFilter;

    /**
     * Grid position the user tapped; once set, it replaces the distance-based choice in
     * selectBestCandidate.
     */
    private int mUserSelectionPosition = GridView.INVALID_POSITION;

    /**
     * Stop and schedule travel as parcelable arguments so the system can recreate the fragment
     * with them; onCreate reads them back.
     */
    public static ScheduleReminderDialogFragment create(final Stop stop, final Schedule schedule) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable(STOP_KEY, stop);
        arguments.putParcelable(SCHEDULE_KEY, schedule);

        final ScheduleReminderDialogFragment dialogFragment = new ScheduleReminderDialogFragment();
        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    /**
     * Constructeur par défaut. N'utilisez pas cette méthode. Utilisez
     * {@link #create(Stop, Schedule)} pour instancier l'objet.
     */
    public ScheduleReminderDialogFragment() {
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Garvotia_AlertDialog);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        mStop = arguments.getParcelable(STOP_KEY);
        mSchedule = arguments.getParcelable(SCHEDULE_KEY);
        // Every offset is measured back from this departure: reminder time equals departure minus
        // the checked minutes.
        mDeparture = mSchedule.getDeparture();

        mValues = getResources().getIntArray(R.array.reminder_values);

        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mReminderAdapter = new ReminderAdapter(getActivity(), mDeparture.getTime(), mValues);

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous, so onConnected fires later and the location only refines a
        // selection createView has already made.
        mGoogleApiClient.connect();
        mFusedLocationProviderApi = LocationServices.FusedLocationApi;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mIntentReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void onDestroy() {
        // Disconnecting here stops the client from delivering callbacks to a destroyed fragment.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        // The connection can complete after the activity is gone or finishing, in which case
        // nothing is updated.
        if (getActivity() == null || getActivity().isFinishing()) return;
        // The last location is only requested with location permission, and it may be null, which
        // onLocationChanged hands on to the default selection.
        if (PermissionUtils.checkLocationPermission(getActivity())) {
            onLocationChanged(mFusedLocationProviderApi.getLastLocation(mGoogleApiClient));
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Guards against a callback after the fragment is detached, when getActivity and the views
        // can no longer be used.
        if (!isAdded()) return;
        mCurrentLocation = location;
        mGridView.setItemChecked(selectBestCandidate(location), true);
        setSummary();
    }

    public View createView() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_reminder, null);

        final String timeString = mTimeFormat.format(mDeparture);

        final SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder(
                FormatUtils.formatTimeAmPm(getActivity(), timeString)
        );

        // Only a departure outside today gets the medium date appended after its time.
        if (!DateUtils.isToday(mDeparture.getTime())) {
            final java.text.DateFormat mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            descriptionBuilder.append(" ")
                    .append(getString(R.string.ui_reminder_onDate_format, mediumDateFormat.format(mDeparture)));
        }

        ((TextView) view.findViewById(android.R.id.title)).setText(descriptionBuilder);

        mSummary = (TextView) view.findViewById(android.R.id.summary);
        mMessage = (TextView) view.findViewById(android.R.id.message);
        mGridView = (GridView) view.findViewById(R.id.gridview);
        mGridView.setAdapter(mReminderAdapter);

        // Recording the tap makes later reselections from the receiver or a location keep the
        // user's choice.
        mGridView.setOnItemClickListener((parent, target, position, id) -> {
            mUserSelectionPosition = position;
            setSummary();
        });

        // The first selection ignores location, which may not be known yet; a position must be
        // checked before setSummary reads it.
        mGridView.setItemChecked(selectBestCandidate(null), true);
        setSummary();

        return view;
    }

    /**
     * Shows the reminder time as departure minus the checked offset, or hides the summary when
     * nothing is checked. Example: departure 14:30 with 10 checked gives 14:20.
     */
    private void setSummary() {
        final int checkedItemPosition = mGridView.getCheckedItemPosition();
        if (checkedItemPosition != GridView.INVALID_POSITION) {
            final int checkedValue = (int) mGridView.getItemAtPosition(checkedItemPosition);
            final Date remindDate = new Date(mDeparture.getTime() - TimeUnit.MINUTES.toMillis(checkedValue));
            final CharSequence remindTime = FormatUtils.formatTimeAmPm(getActivity(), mTimeFormat.format(remindDate));

            final CharSequence text = TextUtils.concat(getString(R.string.ui_reminder_remindMeAt), " ", remindTime);
            mSummary.setText(text);
            mSummary.setVisibility(View.VISIBLE);
        } else {
            mSummary.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(createView(), false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog1, which1) -> {
                        final int checkedItemPosition = mGridView.getCheckedItemPosition();
                        final int checkedItem;
                        // With nothing checked, for example after selectBestCandidate returned -1,
                        // the offset is 0 and the alarm is set for the departure time itself.
                        if (checkedItemPosition == GridView.INVALID_POSITION) {
                            checkedItem = 0;
                        } else {
                            checkedItem = (int) mGridView.getItemAtPosition(checkedItemPosition);
                        }

                        final Date date = new Date(mDeparture.getTime() - TimeUnit.MINUTES.toMillis(checkedItem));
                        createReminder(date);
                        AnswerUtils.logScheduleReminder(mSchedule, checkedItem);
                })
                .onNegative((dialog12, which12) -> dialog12.dismiss())
                .build();
        // The positive button only exists once the dialog is shown, so its state is applied here
        // from mIsTooLate and the button is kept for later onTooLate calls.
        dialog.setOnShowListener((dialogInterface) -> {
            final MDButton actionButton = ((MaterialDialog) dialogInterface).getActionButton(DialogAction.POSITIVE);
            mPositiveButton = actionButton;
            mPositiveButton.setEnabled(!mIsTooLate);
        });
        return dialog;
    }

    private void createReminder(final Date date) {
        final long triggerAtMillis = date.getTime();
        final Intent intent = ReminderService.create(getActivity(), mStop, mSchedule);
        // With request code 0 and FLAG_UPDATE_CURRENT, if an equal intent already has a
        // PendingIntent, that one is reused with its extras replaced.
        final PendingIntent pendingIntent = getForegroundServiceCompat(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall clock time and wakes the device; on newer platform versions
        // set may deliver the alarm inexactly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);

        showToast(date, triggerAtMillis);
    }

    private void showToast(final Date date, final long triggerAtMillis) {
        final String triggerAtTimeString = DateUtils.formatDateTime(getActivity(), triggerAtMillis, DateUtils.FORMAT_SHOW_TIME);
        String message;
        // A reminder falling today shows only its time; any other day shows both date and time.
        if (DateUtils.isToday(date.getTime())) {
            message = getString(R.string.ui_reminder_created_time, triggerAtTimeString);
        } else {
            final String triggerAtDateString = DateUtils.formatDateTime(getActivity(), triggerAtMillis, DateUtils.FORMAT_SHOW_DATE);
            message = getString(R.string.ui_reminder_created_date_time, triggerAtDateString, triggerAtTimeString);
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a grid position to check, or -1 when no enabled position remains.
     */
    private int selectBestCandidate(final Location location) {
        int bestBestCandidatePosition;
        if (mUserSelectionPosition == GridView.INVALID_POSITION && location != null) {
            bestBestCandidatePosition = getBestCandidateByDistance(location);
        } else {
            // Without a usable location or with a user choice, the user's position is clamped to
            // the last index. With no choice, the index just before the middle is used. Example: 8
            // values and no choice (-1) gives 3.
            bestBestCandidatePosition = mUserSelectionPosition == GridView.INVALID_POSITION
                    ? (mValues.length / 2) - 1
                    : Math.min(mUserSelectionPosition, mValues.length - 1);
        }

        // Steps down to the nearest position the adapter reports enabled; dropping below 0
        // switches the dialog to the too-late state and returns -1. A start of -1, such as one
        // value and no choice (1 / 2 - 1), skips the loop and returns -1 without calling
        // onTooLate.
        while (bestBestCandidatePosition > -1 && !mReminderAdapter.isEnabled(bestBestCandidatePosition)) {
            if (--bestBestCandidatePosition < 0) {
                onTooLate();
                break;
            }
        }

        return bestBestCandidatePosition;
    }

    /**
     * Turns the straight-line distance from the current location to the stop into a minute offset
     * and looks it up in mValues.
     */
    private int getBestCandidateByDistance(final Location location) {
        final float[] results = new float[2];
        Location.distanceBetween(mStop.getLatitude(),
                mStop.getLongitude(),
                location.getLatitude(),
                location.getLongitude(),
                results);

        final float distanceInMetters = results[0];
        // 0,012 min par mètre (12 min par km), plus une marge de 5 min
        final float optimalTime = (distanceInMetters * 0.012f) + 5;
        final int intOptimalTime = Math.round(optimalTime);
        // Example: 1000 m gives 12 + 5 = 17. If 17 sits at index i, i is returned; if absent,
        // binarySearch returns -(insertion point) - 1, so abs yields insertion point + 1, for
        // instance 4 for insertion point 3. Results past the end are clamped to the last index.
        final int candidatePosition = Arrays.binarySearch(mValues, intOptimalTime);
        final int bestCandidatePosition = Math.abs(candidatePosition);

        return Math.min(bestCandidatePosition, mValues.length - 1);
    }

    /**
     * Hides the grid and shows the message; the flag lets the show listener disable the button if
     * it is not created yet.
     */
    private void onTooLate() {
        mIsTooLate = true;
        mMessage.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);

        if (mPositiveButton != null) {
            mPositiveButton.setEnabled(false);
        }
    }

    /**
     * From Android O, getForegroundService is used to start the service; earlier versions use a
     * plain service PendingIntent.
     */
    private PendingIntent getForegroundServiceCompat(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
}
