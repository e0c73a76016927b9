/*
 * Lets the user choose how long before an itinerary's start time to be reminded, then saves the
 * itinerary and sets an alarm that starts a notification service at that moment. onCreate reads
 * the itinerary from the arguments and builds the adapter over the minute offsets. createView
 * wires the grid, where selectBestCandidate picks an enabled entry and setSummary prints the
 * resulting clock time. While the fragment is resumed, a receiver for clock ticks and for time or
 * time zone changes refreshes the grid and its selection, and closes the dialog once no entry is
 * enabled. Confirming runs createReminder, which ends with either the one-time onboarding screen
 * or a toast.
 */
package net.garvotia.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.activity.ItineraryNotifOnboardingActivity;
import net.garvotia.adapter.ReminderAdapter;
import net.garvotia.data.model.Itinerary;
import net.garvotia.helper.StateHelper;
import net.garvotia.manager.ItineraryNotificationsManager;
import net.garvotia.manager.LocalItineraryManager;
import net.garvotia.service.ItineraryNotificationsService;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;

public class ItineraryReminderDialogFragment extends DialogFragment {

	@SuppressWarnings("unused")
	private static final String TAG = LogUtil.makeLogTag(ItineraryReminderDialogFragment.class);

	/**
	 * The same key writes the itinerary in create and reads it back in onCreate.
	 */
	private static final String KEY_ITINERARY = "ItineraryReminderDialogFragment.ITINERARY";

	private Itinerary mItinerary;
	/**
	 * Itinerary start in epoch milliseconds; each reminder time is this value minus the chosen
	 * offset in minutes.
	 */
	private long mStartTime;

	/**
	 * Minute offsets from the reminder_values resource, handed to the adapter, so grid positions
	 * index this array.
	 */
	private int[] mValues;
	private DateFormat mTimeFormat;

	private ReminderAdapter mReminderAdapter;

	/**
	 * Refreshes the adapter, then recomputes the selection through selectBestCandidate, which may
	 * close the dialog, and rewrites the summary for the new selection.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			mReminderAdapter.notifyDataSetChanged();

			mGridView.setItemChecked(selectBestCandidate(), true);
			setSummary();
		}
	};

	// Ui
	private GridView mGridView;
	private TextView mSummary;
	private MDButton mPositiveButton;
	/**
	 * Read only by the show listener, which enables the OK button while this is false.
	 */
	private boolean mIsTooLate;
	private final IntentFilter mIntentFilter;
	/**
	 * Grid position of the user's last tap, or INVALID_POSITION (-1) before any tap;
	 * selectBestCandidate starts from it.
	 */
	private int mUserSelectionPosition = AdapterView.INVALID_POSITION;

	/**
	 * Passes the itinerary through the arguments bundle, which the framework keeps when it
	 * recreates the fragment; build the fragment through this method, since onCreate expects the
	 * bundle.
	 */
	public static ItineraryReminderDialogFragment create(final Itinerary itinerary) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_ITINERARY, itinerary);

		ItineraryReminderDialogFragment fragment = new ItineraryReminderDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The filter is built once here and is registered and unregistered on every resume and pause.
	 */
	public ItineraryReminderDialogFragment() {
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Garvotia_AlertDialog);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an itinerary the dialog closes before any other field is set.
		mItinerary = getArguments().getParcelable(KEY_ITINERARY);
		if (mItinerary == null) {
			dismiss();
			return;
		}
		mStartTime = mItinerary.getStartTime();

		final Resources res = getResources();
		mValues = res.getIntArray(R.array.reminder_values);

		// Follows the device's 12 or 24 hour setting; setSummary formats reminder times with it.
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		mReminderAdapter = new ReminderAdapter(getActivity(), mStartTime, mValues);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and paired with onPause, so ticks never reach a paused
		// dialog; the grid exists by now because the dialog and its view are created before the
		// fragment resumes.
		getActivity().registerReceiver(mIntentReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mIntentReceiver);
	}

	public View createView() {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_reminder, null);

		final TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
		tvTitle.setText(R.string.ui_reminder_created_title);

		mSummary = (TextView) view.findViewById(android.R.id.summary);

		mGridView = (GridView) view.findViewById(R.id.gridview);
		mGridView.setAdapter(mReminderAdapter);
		// Remembers the tap so that later refreshes try to keep this entry selected.
		mGridView.setOnItemClickListener((parent, child, position, id) -> {
            mUserSelectionPosition = position;
            setSummary();
        });

		// Initial selection; the receiver repeats these two calls on every tick.
		mGridView.setItemChecked(selectBestCandidate(), true);
		setSummary();

		return view;
	}

	/**
	 * Shows the reminder's clock time for the checked entry, or hides the line when nothing is
	 * checked. The adapter item is the offset in minutes: with a start of 18:30 and an item of 15,
	 * the date is 18:15, and the text is the remind-me-at string followed by that time.
	 */
	private void setSummary() {
		int position = mGridView.getCheckedItemPosition();

		if (position != AdapterView.INVALID_POSITION) {
			final int checkedValue = (Integer) mGridView.getItemAtPosition(position);
			final Date date = new Date(mStartTime - TimeUnit.MINUTES.toMillis(checkedValue));
			final CharSequence remindAt = FormatUtils.formatTimeAmPm(getActivity(), mTimeFormat.format(date));
			CharSequence text = TextUtils.concat(getString(R.string.ui_reminder_remindMeAt), " ", remindAt);

			mSummary.setText(text);
			mSummary.setVisibility(View.VISIBLE);
		} else {
			mSummary.setVisibility(View.GONE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MaterialDialog.Builder(getActivity())
	            .customView(createView(), false)
	            .positiveText(android.R.string.ok)
	            .negativeText(android.R.string.cancel)
	            .showListener(dialog -> {
                    // The button exists only once the dialog is shown, so its enabled state is set
                    // here.
                    mPositiveButton = ((MaterialDialog)dialog).getActionButton(DialogAction.POSITIVE);
                    mPositiveButton.setEnabled(!mIsTooLate);
                })
	            .onPositive((dialog, which) -> {
                    final int checkedPosition = mGridView.getCheckedItemPosition();
                    // With nothing checked the offset is 0, so the reminder fires at the start
                    // time itself.
                    final int checkedValue =
                            checkedPosition == AdapterView.INVALID_POSITION ? 0 : (Integer) mGridView.getItemAtPosition(checkedPosition);

                    final Date date = new Date(mStartTime - TimeUnit.MINUTES.toMillis(checkedValue));
                    createReminder(date);

                    AnswerUtils.logItineraryReminder(mItinerary, checkedValue);
                })
	            .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    // Cancelling still shows the onboarding screen the first time, with no time to
                    // display.
                    showNotificationOnboarding(null);
                })
	     .build();
	}

	/**
	 * The itinerary is saved before the alarm is set. The pending intent is then registered under
	 * the itinerary's id so it can be looked up later, and the toast comes last.
	 */
	private void createReminder(final Date date) {
		// Sauvegarde l'itinéraire.
		LocalItineraryManager lim = new LocalItineraryManager();
		lim.saveItinerary(getActivity(), mItinerary);

		// Planifie la notification
		final long time = date.getTime();
        final Intent intent = ItineraryNotificationsService.createReminder(getActivity(), mItinerary);
        // Request code 0 with FLAG_UPDATE_CURRENT: if an equal pending intent already exists, it
        // is reused with its extras replaced instead of a second one being created.
        final PendingIntent pendingIntent = getForegroundServiceCompat(getActivity(),0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

		final AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; from API 19, set() lets the system
		// defer delivery somewhat.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

		final ItineraryNotificationsManager notifsMgr = new ItineraryNotificationsManager(getActivity());
		notifsMgr.registerAlarm(mItinerary.getId(), pendingIntent);

		// Bonbon final.
		showToast(date, time);
	}

	/**
	 * date and time hold the same instant. A reminder for today shows only the time, and any other
	 * day shows date and time. When the onboarding screen is launched instead, it receives the
	 * time string and no toast is shown.
	 */
	private void showToast(final Date date, final long time) {
		// Affiche un toast indiquant quand le rappel a été placé.
		final String timeStr = DateUtils.formatDateTime(getActivity(),
				time,
				DateUtils.FORMAT_SHOW_TIME);
		String toastText = "";
		if (DateUtils.isToday(date.getTime())) {
			toastText = getString(R.string.ui_reminder_created_time, timeStr);
		}
		else {
			final String dateStr = DateUtils.formatDateTime(getActivity(),
					time,
					DateUtils.FORMAT_SHOW_DATE);
			toastText = getString(R.string.ui_reminder_created_date_time, dateStr, timeStr);
		}

		if(! showNotificationOnboarding(timeStr)) {
			Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true only when it launched the onboarding activity. The shown flag is stored before
	 * the launch, so the screen appears at most once across its three callers: cancel, too late
	 * and a created reminder.
	 */
	private boolean showNotificationOnboarding(String timeStr) {
		final StateHelper stateHelper = new StateHelper(getActivity());
		final boolean onboardingShown = stateHelper.isItineraryOnboardingShown();
		if (! onboardingShown) {
			stateHelper.setItineraryOnboardingShown(true);

			Intent intent = ItineraryNotifOnboardingActivity.create(getActivity(), timeStr);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			return true;
		}
		return false;
	}

	/**
	 * Retrouve l'item le plus pertinent par rapport à l'heure actuelle.
	 *
	 * @return position de l'item.
	 */
	private int selectBestCandidate() {
		// Starting index just below the middle: 8 values give 3, 7 give 2.
		final int halfSelectable = mValues.length/2 - 1;

		// S'il y a déjà eu une sélection de la part de l'utilisateur,
		// on essaie de look si la sélection est toujours actif
		int position = Math.min(mUserSelectionPosition, mValues.length -1);

		// S'il n'y a pas eu de sélection de la part de l'utilisateur
		// on commence par la valeur du milieu.
		if (position == AdapterView.INVALID_POSITION) {
			position = halfSelectable;
		}

		// Remonte jusqu'a trouver une valeur qui n'a pas encore expirée
		while ((position > -1) && (!mReminderAdapter.isEnabled(position))) {
			position--;

			// Si aucun item n'est sélectionnable, on ferme la popup.
			if(position <0) {
				onTooLate();
				break;
			}
		}

		return position;
	}

	/**
	 * Cette fonction est appelée quand trop de temps s'est
	 * écoulé depuis la création de la popup pour que le
	 * rappel soit encore faisable.
	 */
	private void onTooLate() {
		// Shows onboarding on first use, then closes the dialog.
		showNotificationOnboarding(null);
		dismiss();
	}


    /**
     * From Android O (API 26), starting services from the background is restricted, so the alarm
     * uses getForegroundService there, and the service must then call startForeground soon after
     * starting. Older versions use getService.
     */
    private PendingIntent getForegroundServiceCompat(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        } else {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
    }
}
