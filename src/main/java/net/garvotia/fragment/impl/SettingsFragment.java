/*
 * Builds the app's settings screen from a preferences XML resource and keeps each row in step with
 * local preferences, the schedule database metadata, the signed-in account and a bound
 * DatabaseService. Setup is split across the lifecycle: onCreate makes the helpers, onViewCreated
 * looks up the rows, wires their listeners and fills them through bindUi, and onStart/onStop bind
 * and unbind the service. Download, setup and delete progress reported by the service reaches the
 * two database rows through ProgressListenerProxy and mProgressListener. Account sync and the
 * database update check run as RxJava Singles whose results are applied on the main thread, most
 * of them tracked in mDisposables.
 */
package net.garvotia.fragment.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import net.garvotia.R;
import net.garvotia.activity.AccountManagerActivity;
import net.garvotia.activity.GroupsActivity;
import net.garvotia.activity.PlacesManagerActivity;
import net.garvotia.activity.TrafficSubscriptionsActivity;
import net.garvotia.controller.DailyTrafficController;
import net.garvotia.data.gateway.cloud.DatabaseUpdateCloudGateway;
import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.Account;
import net.garvotia.data.model.DatabaseVersion;
import net.garvotia.data.model.PermissionResponse;
import net.garvotia.data.repository.AccountRepository;
import net.garvotia.dialog.RealtimeSchedulesDialogFragment;
import net.garvotia.dialog.SupportDialogFragment;
import net.garvotia.helper.PushNotificationHelper;
import net.garvotia.helper.StateHelper;
import net.garvotia.helper.UpdaterHelper;
import net.garvotia.manager.AccountManager;
import net.garvotia.manager.DriveManager;
import net.garvotia.proxy.ProgressListenerProxy;
import net.garvotia.service.DatabaseService;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.Connectivity;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;
import net.garvotia.view.ProgressPreference;
import net.garvotia.view.ProgressPreferenceCompat;
import net.garvotia.view.SwitchProgressPreferenceCompat;

/**
 * Each bound row is looked up in onViewCreated, so the row fields stay null until then and the
 * bind methods must not run earlier.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

	private static final String TAG = LogUtil.makeLogTag(SettingsFragment.class);

	private AccountManager mAccountManager;
	private SharedPreferences mSharedPreferences;
	/**
	 * Stays null until onServiceConnected runs after onStart's bindService, so the cancel buttons
	 * check it before use.
	 */
	private DatabaseService.DatabaseServiceBinder mBinder;
	private ProgressListenerProxy mProgressListenerProxy;
	private Preference mSyncPreference;
	private ProgressPreferenceCompat mDatabaseVersionPreference;
	private SwitchProgressPreferenceCompat mDatabaseOfflinePreference;
	private Preference mRingtonePreference;
	private TwoStatePreference mTrafficsNotificationPreference;
	private TwoStatePreference mDailyTrafficPreference;
	private Preference mTrafficsSubscriptionsPreference;
	private MetaDatabaseGateway mMetaDatabaseGateway;
	private UpdaterHelper mUpdaterHelper;
	/**
	 * Last mode string seen, either the raw value from the gateway in bindDatabaseMode or
	 * "full"/"lite" from setOfflineChecked.
	 */
	private String mCurrentDatabaseMode;

	/**
	 * Registered in onViewCreated and unregistered in onDetach, so it only refreshes rows while
	 * the fragment is attached.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			switch (action) {
				case "AccountManager.ACTION_USER_CHANGE_SUCCESS":
					// A user change can sign in or out, so the sync row is recomputed from the new
					// primary account.
					checkGoogleApi();
					break;

				case "net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED":
					// A new database may change both the local version and whether an update is
					// still pending, so the update row is rebuilt.
					bindDatabaseUpdate();
					break;
			}
		}
	};

	/**
	 * The switch toggles through this click path, not through a change of its own value; the
	 * change listener set in onViewCreated rejects every change.
	 */
	private final Preference.OnPreferenceClickListener mOnDatabasePreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			// The checked state is set later by bindDatabaseMode or setOfflineChecked once the
			// mode change has actually happened.
			toggleDatabaseMode();
			return true;
		}
	};

	/**
	 * Only attached on devices below API 26, where this screen stores the ringtone itself; it
	 * refreshes the summary from the new value.
	 */
	private final Preference.OnPreferenceChangeListener mOnRingtonePreferenceChangeListener = (preference, newValue) -> {
		bindRingtone((String) newValue);
		return true;
	};

	private final Preference.OnPreferenceChangeListener mOnRealtimeSchedulePreferenceChangeListener = (preference, newValue) -> {
		// Returning true in both branches lets the new value be saved; only enabling also shows
		// the explanation dialog.
		if (Boolean.TRUE.equals(newValue)) {
			AnswerUtils.logRealtimeSchedulesEnabled(true);
			showRealtimeScheduleDialog();
		} else {
			AnswerUtils.logRealtimeSchedulesEnabled(false);
		}
		return true;
	};

	private final Preference.OnPreferenceChangeListener mOnDailyTrafficPreferenceChangeListener = (preference, newValue) -> {
		// A fresh controller is made per change and given the activity, so this must only fire
		// while the fragment is attached.
		DailyTrafficController dailyTrafficController = new DailyTrafficController();

		if (Boolean.TRUE.equals(newValue)) {
			AnswerUtils.logDailyTrafficNotificationEnabled(true);

			dailyTrafficController.enableDailyTraffic(requireActivity());
		} else {
			AnswerUtils.logDailyTrafficNotificationEnabled(false);

			dailyTrafficController.disableDailyTraffic(requireActivity());
		}
		return true;
	};

	private final Preference.OnPreferenceChangeListener mOnTrafficPreferenceChangeListener = (preference, newValue) -> {
		if (Boolean.TRUE.equals(newValue)) {
			AnswerUtils.logTrafficNotificationEnabled(true);

			PushNotificationHelper.enablePushNotifications();
		} else {
			AnswerUtils.logTrafficNotificationEnabled(false);

			PushNotificationHelper.disablePushNotifications();
		}
		return true;
	};

	/**
	 * Fires for changes made anywhere in the app, for example by TrafficSubscriptionsActivity, and
	 * only the routes key refreshes the subscription count.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = (sharedPreferences, key) -> {
		if (key.equals(getString(R.string.settings_trafficNotificationRoutes))) {
			bindNotificationSubscriptions();
		}
	};

	/**
	 * In each callback the first preference shows the task's progress and the other is disabled so
	 * a second database task can't be started meanwhile; the proxy is given both rows in
	 * onViewCreated.
	 */
	private final ProgressListenerProxy.Listener mProgressListener = new ProgressListenerProxy.Listener() {

		@Override
		public void onDownloadStart(final ProgressPreference preference, final ProgressPreference otherPreference) {
			preference.setProgressTitle(R.string.ui_database_downloading);
			preference.showProgress(true);
			otherPreference.setEnabled(false);
		}

		@Override
		public void onDownloadProgress(final ProgressPreference preference, final ProgressPreference otherPreference, int percent) {
			preference.setProgressTitle(R.string.ui_database_downloading);
			preference.showProgress(percent, true);
			otherPreference.setEnabled(false);
		}

		@Override
		public void onSetupStart(final ProgressPreference preference, ProgressPreference otherPreference) {
			preference.setProgressTitle(R.string.ui_database_settingUp_title);
			preference.showProgress(false);
			otherPreference.setEnabled(false);
		}

		@Override
		public void onDeleteStart(final ProgressPreference preference, final ProgressPreference otherPreference) {
			preference.setProgressTitle(R.string.ui_database_deleting_title);
			preference.showProgress(false);
			otherPreference.setEnabled(false);
		}

		@Override
		public void onCompleted(final ProgressPreference preference, final ProgressPreference otherPreference) {
			preference.hideProgress();
			otherPreference.setEnabled(true);
			// Completion can change the database mode (full after a download, lite after a
			// delete), so the switch is reloaded from the gateway.
			bindDatabaseMode();
		}

		@Override
		public void onError(final ProgressPreference preference, final ProgressPreference otherPreference, final Exception e) {
			preference.hideProgress();
			otherPreference.setEnabled(true);
			// Failures restore the rows the same way as success and reload the mode, so the switch
			// reflects what is really on disk.
			bindDatabaseMode();
		}
	};

	public SettingsFragment() {
		// Built here so the proxy already exists when the service connects and when onViewCreated
		// hands it the listener and preferences.
		mProgressListenerProxy = new ProgressListenerProxy();
	}

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// From here on the service's progress events are forwarded by the proxy to
			// mProgressListener.
			mBinder = (DatabaseService.DatabaseServiceBinder) service;
			mProgressListenerProxy.registerListener(mBinder);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Guarded because the binder is only set after a successful connection.
			if (mBinder != null) {
				mProgressListenerProxy.unregisterListener(mBinder);
			}
		}
	};
	/**
	 * Cleared, not disposed, in onDestroyView, so subscriptions added after a later onViewCreated
	 * are still accepted.
	 */
	private final CompositeDisposable mDisposables = new CompositeDisposable();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These helpers need the activity or context, which is available from onCreate, and
		// onViewCreated depends on all four.
		super.onCreate(savedInstanceState);

		mMetaDatabaseGateway = new MetaDatabaseGateway();
		mUpdaterHelper = new UpdaterHelper(requireActivity());
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		mAccountManager = new AccountManager(requireContext());

		AnswerUtils.logContentView("SettingsView");
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Must run before onViewCreated, whose findPreference calls expect every key from this
		// resource to exist.
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Écoute les changements de compte et les mises à jour de la base
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("AccountManager.ACTION_USER_CHANGE_SUCCESS");
		intentFilter.addAction("net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED");
		// Paired with unregisterReceiver in onDetach.
		requireContext().registerReceiver(mReceiver, intentFilter);

		// Supprime le padding de la ListView
		View listView = view.findViewById(android.R.id.list);
		if (listView != null) {
			listView.setPadding(0, 0, 0, 0);
		}

		// Initialise les préferences

		// Gestion des groupes
		findPreference(getString(R.string.settings_manage_groups)).setOnPreferenceClickListener(preference -> {
			startActivity(new Intent(requireActivity(), GroupsActivity.class));
			return true;
		});

		// Gestion des lieux favoris
		findPreference(getString(R.string.settings_manage_addresses)).setOnPreferenceClickListener(preference -> {
			startActivity(new Intent(requireActivity(), PlacesManagerActivity.class));
			return true;
		});

		// Horaires en temps-réel
		final Preference realTimeSchedule = findPreference(getString(R.string.settings_schedules_realtime));
		// Only a change listener is set; the stored value is kept by the preference framework
		// because the listener returns true.
		realTimeSchedule.setOnPreferenceChangeListener(mOnRealtimeSchedulePreferenceChangeListener);

		// Synchronisation
		mSyncPreference = findPreference(getString(R.string.settings_synchronization));

		// Mise à jour des horaires
		mDatabaseVersionPreference = (ProgressPreferenceCompat) findPreference(getString(R.string.settings_schedules_update));
		// Cancelling goes through the service binder; before the service is connected the tap does
		// nothing.
		mDatabaseVersionPreference.setCancelClickListener(v -> {
			if (mBinder != null) {
				mBinder.cancelTask();
			}
		});

		// Horaires hors-ligne
		mDatabaseOfflinePreference = (SwitchProgressPreferenceCompat) findPreference(getString(R.string.settings_schedules_offline));
		mDatabaseOfflinePreference.setOnPreferenceClickListener(mOnDatabasePreferenceClickListener);
		// Returning false blocks the switch from flipping on tap, keeping its state tied to the
		// real database mode.
		mDatabaseOfflinePreference.setOnPreferenceChangeListener((preference, newValue) -> false);
		mDatabaseOfflinePreference.setCancelClickListener(v -> {
			if (mBinder != null) {
				mBinder.cancelTask();
			}
		});

		// Gestion des comptes
		findPreference(getString(R.string.settings_manage_accounts)).setOnPreferenceClickListener(preference -> {
			// Request code 4 makes onActivityResult rebind the sync row whatever the result code
			// is.
			startActivityForResult(new Intent(requireContext(), AccountManagerActivity.class), 4);
			return true;
		});

		// Notifications
		mRingtonePreference = findPreference(getString(R.string.settings_ringtone));
		mDailyTrafficPreference = (TwoStatePreference) findPreference(getString(R.string.settings_dailyTraffic_enabled));
		mDailyTrafficPreference.setOnPreferenceChangeListener(mOnDailyTrafficPreferenceChangeListener);
		mTrafficsNotificationPreference = (TwoStatePreference) findPreference(getString(R.string.settings_trafficNotifications));
		mTrafficsNotificationPreference.setOnPreferenceChangeListener(mOnTrafficPreferenceChangeListener);
		mTrafficsSubscriptionsPreference = findPreference(getString(R.string.settings_trafficNotificationRoutes));
		mTrafficsSubscriptionsPreference.setOnPreferenceClickListener(preference -> {
			// Request code 5 refreshes the route count once the subscriptions screen returns.
			startActivityForResult(new Intent(requireActivity(), TrafficSubscriptionsActivity.class), 5);
			return true;
		});

		// Configured before bindUi so progress events arriving after the service binds can reach
		// both database rows.
		mProgressListenerProxy.setListener(mProgressListener);
		mProgressListenerProxy.setUpdatePreference(mDatabaseVersionPreference);
		mProgressListenerProxy.setSwitchModePreference(mDatabaseOfflinePreference);

		// Paired with unregisterOnSharedPreferenceChangeListener in onDetach.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

		bindUi();

		// Only the presence of the key in the host activity's manifest meta-data matters; its
		// value is never read.
		if (getMetaData(requireActivity()).containsKey("SettingsFragment.MANAGE_SPACE")) {
			showManageSpaceDialog();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Lie le service (si nécessaire)
		Intent intent = new Intent(requireContext(), DatabaseService.class);
		// BIND_AUTO_CREATE starts the service if needed; the binder arrives later in mConnection,
		// not during this call.
		requireContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		// Unbound before super.onStop so each onStart/onStop pair leaves exactly one binding
		// behind.
		requireContext().unbindService(mConnection);
		super.onStop();
	}

	@Override
	public void onDetach() {
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		requireContext().unregisterReceiver(mReceiver);
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		// Clearing cancels pending requests but keeps the CompositeDisposable usable, so requests
		// made once the view is created again still run.
		mDisposables.clear();
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3:
				// Request 3 is the sign-in screen started from the sync observer's onError.
				recoverFromSignIn();
				break;

			case 4:
				bindSync();
				break;

			case 5:
				bindNotificationSubscriptions();
				break;

			case 6:
				// When the picker returns no data nothing is stored and the summary is left as it
				// was.
				if (data != null) {
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						// A picked URI is stored as its string, which bindRingtone later parses
						// back.
						mSharedPreferences.edit().putString(getString(R.string.settings_ringtone), uri.toString()).apply();
					} else {
						// Silent
						mSharedPreferences.edit().putString(getString(R.string.settings_ringtone), "").apply();
					}
					// Rebinding re-reads the value just stored and updates the summary.
					bindRingtone();
				}
				break;
		}
	}

	/**
	 * Returns an empty bundle instead of null when the activity has no meta-data or the lookup
	 * throws, so callers can use containsKey directly.
	 */
	private Bundle getMetaData(Activity activity) {
		Bundle bundle = new Bundle();

		try {
			ActivityInfo ai = activity.getPackageManager().getActivityInfo(
					activity.getComponentName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				bundle = ai.metaData;
			}
		} catch (Exception e) {
			bundle = new Bundle();
		}

		return bundle;
	}

	/**
	 * Fills every dynamic row once the view exists; several steps start asynchronous work that
	 * updates rows later on the main thread.
	 */
	private void bindUi() {
		bindDatabaseMode();
		bindDatabaseUpdate();
		bindRingtone();
		bindTrafficNotifications();
		bindDailyTraffic();
		bindNotificationSubscriptions();
		checkGoogleApi();
	}

	private void bindNotificationSubscriptions() {
		final Set<String> trafficNotificationsRoutes = PrefUtils.getTrafficNotificationsRoutes(requireActivity());
		// A null route set counts as zero; with 3 routes the plural resource is picked for
		// quantity 3 and formatted with 3.
		final int routesCount = trafficNotificationsRoutes == null ? 0 : trafficNotificationsRoutes.size();
		final String subscriptionsSummary = getResources().getQuantityString(R.plurals.ui_settings_notifications_traffics_subscriptions_summary, routesCount, routesCount);
		mTrafficsSubscriptionsPreference.setSummary(subscriptionsSummary);
	}

	/**
	 * No scheduler is set here, so the result is delivered on whatever thread the gateway's Single
	 * emits on.
	 */
	private void bindDatabaseMode() {
		mMetaDatabaseGateway.getDatabaseMode()
				.subscribe(new DisposableSingleObserver<String>() {
					@Override
					public void onSuccess(final String mode) {
						mCurrentDatabaseMode = mode;
						// Only "full" checks the switch; "lite" or any other string unchecks it,
						// and an error leaves both the switch and the field untouched.
						mDatabaseOfflinePreference.setChecked("full".equals(mode));
					}

					@Override
					public void onError(final Throwable e) {
					}
				});
	}

	private void bindDatabaseUpdate() {
		// The helper decides whether a remote check is due; otherwise the last version it cached
		// is compared with the local database.
		if (mUpdaterHelper.needCheck()) {
			checkForDatabaseUpdate();
		} else {
			bindDatabaseVersion(mUpdaterHelper.getLastDatabaseVersionAvailable());
		}
	}

	private void bindRingtone() {
		// From API 26 the notification sound is chosen in the system's per-app notification
		// settings, so the picker is only offered below that.
		if (Build.VERSION.SDK_INT < 26) {
			bindRingtoneLegacy();
		} else {
			bindRingtoneOreo();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void bindRingtoneOreo() {
		mRingtonePreference.setOnPreferenceClickListener(preference -> {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
			startActivity(intent);
			// Returning false reports the click as not handled; the summary is not updated on this
			// path.
			return false;
		});
	}

	/**
	 * The stored value has three states: null means the default sound, an empty string means
	 * silent, and anything else is a ringtone URI.
	 */
	private void bindRingtoneLegacy() {
		mRingtonePreference.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRingtonePreference.setOnPreferenceClickListener(preference -> {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);

			// The picker is opened with the current choice preselected, mapping the three stored
			// states onto the picker's existing-URI extra.
			final String value = mSharedPreferences.getString(getString(R.string.settings_ringtone), null);
			if (value != null) {
				if (value.isEmpty()) {
					// Silent
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(value));
				}
			} else {
				// Default
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
			}

			// The chosen sound comes back through onActivityResult under request code 6.
			startActivityForResult(intent, 6);
			return true;
		});

		final String key = getString(R.string.settings_ringtone);
		String value = mSharedPreferences.getString(key, null);
		// The summary is built from the raw value first, so a missing value shows the default
		// sound's title.
		bindRingtone(value);

		if (value == null) {
			// Persisting the default URI means later reads find an explicit value instead of null.
			mSharedPreferences.edit().putString(key, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
		}
	}

	private void bindRingtone(final String value) {
		try {
			String title;
			// An empty string is silent without a lookup; null falls back to the system default
			// notification URI.
			if (value != null && value.isEmpty()) {
				title = getString(R.string.ui_settings_notifications_ringtone_silent);
			} else {
				Uri uri;
				if (value == null) {
					uri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
				} else {
					uri = Uri.parse(value);
				}
				Ringtone r = RingtoneManager.getRingtone(requireActivity(), uri);
				// A URI that RingtoneManager can't resolve is shown as silent.
				if (r == null) {
					title = getString(R.string.ui_settings_notifications_ringtone_silent);
				} else {
					title = r.getTitle(requireActivity());
				}
			}

			mRingtonePreference.setSummary(title);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			CrashlyticsUtils.logException(e);
		}
	}

	private void bindTrafficNotifications() {
		// setChecked on a TwoStatePreference does not call the change listener, so binding never
		// re-logs or re-toggles the notifications.
		final boolean checked = PrefUtils.areTrafficNotificationsEnabled(requireActivity());
		mTrafficsNotificationPreference.setChecked(checked);
	}

	private void bindDailyTraffic() {
		final boolean checked = PrefUtils.isDailyTrafficEnabled(requireActivity());
		mDailyTrafficPreference.setChecked(checked);
	}

	/**
	 * Currently just rebuilds the sync row.
	 */
	private void checkGoogleApi() {
		bindSync();
	}

	private void bindSync() {
		// Without subscribeOn the account is loaded on the subscribing thread; results are moved
		// to the main thread to touch the row.
		mAccountManager.getPrimaryAccount()
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(getAccountSyncSubscriber());
	}

	/**
	 * A new observer is made per call because a DisposableSingleObserver can only be subscribed
	 * once, and bindSync and troubleShootingAccount each subscribe one.
	 */
	@NonNull
	private DisposableSingleObserver<Account> getAccountSyncSubscriber() {
		return new DisposableSingleObserver<Account>() {
			@Override
			public void onSuccess(Account account) {
				if (isDisposed()) return;

				// The default account stands for no user, so sync is shown as off without asking
				// Google.
				if (account.equals(Account.getDefault())) {
					onSyncOff();
					return;
				}

				// Utilisateur connecté, vérifie la synchronisation
				final GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(requireContext());
				// A user exists but without a Google sign-in on the device, which is also shown as
				// off.
				if (googleAccount == null) {
					onSyncOff();
					return;
				}

				onSyncChecking(account);

				// The Drive modified date is read as the last sync time; the listener is tied to
				// the activity, so it is removed if the activity stops before completion.
				new DriveManager(requireContext(), googleAccount)
						.getModifiedDate()
						.addOnCompleteListener(requireActivity(), task -> {
							if (task.isSuccessful()) {
								Date date = task.getResult();
								onSyncOn(account, date);
							} else {
								onSyncError(task.getException());
							}
						});
			}

			@Override
			public void onError(Throwable e) {
				Log.e(TAG, e.getMessage(), e);

				if (isDisposed()) return;

				// An ApiException starts the sign-in flow, and onActivityResult with request code
				// 3 then calls recoverFromSignIn.
				if (e instanceof ApiException) {
					Intent signInIntent = new AccountRepository(requireContext()).getSignInIntent();
					startActivityForResult(signInIntent, 3);
				} else {
					onSyncError(e);
				}
			}
		};
	}

	private void recoverFromSignIn() {
		// Runs the sign-in on an IO thread; success rebuilds the whole sync row through bindSync
		// instead of updating it directly.
		mAccountManager.signIn(requireContext())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<Account>() {
					@Override
					public void onSuccess(Account account) {
						if (isDisposed()) return;
						bindSync();
					}

					@Override
					public void onError(Throwable e) {
						if (isDisposed()) return;
						onSyncError(e);
					}
				});
	}

	/**
	 * The click runs account troubleshooting, whose result goes back through the same sync
	 * observer.
	 */
	final void onSyncOff() {
		mSyncPreference.setIcon(R.drawable.ic_settings_bookmarks_sync_off);
		mSyncPreference.setTitle(R.string.ui_settings_sync_off_title);
		mSyncPreference.setSummary(R.string.ui_settings_sync_off_summary);
		mSyncPreference.setOnPreferenceClickListener(preference -> {
			troubleShootingAccount();
			return true;
		});
	}

	final void onSyncChecking(Account account) {
		// Guarded because it runs from asynchronous results that may arrive after the fragment is
		// gone.
		if (!isAdded()) return;

		mSyncPreference.setIcon(R.drawable.ic_settings_bookmarks_sync_on);
		mSyncPreference.setTitle(account.getEmail());
		mSyncPreference.setSummary(getString(
				R.string.ui_settings_sync_last_sync_at,
				getString(R.string.ui_settings_sync_checking))
		);
		// Clearing the listener makes taps do nothing while the check is running.
		mSyncPreference.setOnPreferenceClickListener(null);
	}

	final void onSyncOn(Account account, Date date) {
		if (!isAdded()) return;

		mSyncPreference.setIcon(R.drawable.ic_settings_bookmarks_sync_on);
		mSyncPreference.setTitle(account.getEmail());

		CharSequence relativeSync;
		if (date != null) {
			// The modified time is shown relative to now, for example a date five minutes ago
			// gives a phrase like "5 minutes ago".
			relativeSync = DateUtils.getRelativeTimeSpanString(date.getTime());
		} else {
			relativeSync = getString(R.string.ui_settings_sync_never);
		}

		mSyncPreference.setSummary(getString(
				R.string.ui_settings_sync_last_sync_at,
				relativeSync
		));
		mSyncPreference.setOnPreferenceClickListener(null);
	}

	final void onSyncError(Throwable e) {
		if (!isAdded()) return;

		String summary;
		// A FileNotFoundException reads as "never synced" text, yet still gets the alert icon set
		// below.
		if (e instanceof FileNotFoundException) {
			summary = getString(
					R.string.ui_settings_sync_last_sync_at,
					getString(R.string.ui_settings_sync_never)
			);
		} else {
			summary = getString(R.string.ui_settings_sync_alert);
		}

		mSyncPreference.setIcon(R.drawable.ic_settings_bookmarks_sync_alert);
		mSyncPreference.setSummary(summary);
		mSyncPreference.setOnPreferenceClickListener(preference -> {
			// Resolvable errors open Google's resolution UI; if that intent can't be sent,
			// troubleshooting runs instead.
			if (e instanceof ResolvableApiException) {
				try {
					((ResolvableApiException) e).startResolutionForResult(requireActivity(), 2);
				} catch (IntentSender.SendIntentException sendIntentException) {
					troubleShootingAccount();
					Log.e(TAG, sendIntentException.getMessage(), sendIntentException);
				}
			} else {
				troubleShootingAccount();
			}

			return true;
		});
	}

	/**
	 * Runs on a new thread, and its account result updates the sync row the same way bindSync
	 * does.
	 */
	private void troubleShootingAccount() {
		mAccountManager.troubleShootingAccount(requireContext())
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(getAccountSyncSubscriber());
	}

	@MainThread
	private void toggleDatabaseMode() {
		// The mode is read again at tap time rather than taken from the switch, whose state may
		// lag behind the database.
		mMetaDatabaseGateway.getDatabaseMode()
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<String>() {
					@Override
					public void onSuccess(final String mode) {
						if (isDisposed()) return;

						// Full mode offers to go back to lite and lite mode offers a download; any
						// other mode string does nothing.
						if ("full".equals(mode)) {
							switchToLiteMode();
						} else if ("lite".equals(mode)) {
							switchToFullMode();
						}
					}

					@Override
					public void onError(final Throwable e) {
						Log.e(TAG, e.getMessage(), e);
					}
				});
	}

	private void switchToFullMode() {
		downloadOnWifi(new PermissionResponse() {
			@Override
			public void permissionGranted() {
				// The service performs the download and reports progress through the proxy to the
				// database rows.
				DatabaseService.downloadFullDatabase(requireActivity());
				showSupportDialog();
			}

			@Override
			public void permissionDenied() {
				// A refused download leaves the switch unchecked and records lite as the current
				// mode.
				setOfflineChecked(false);
			}
		});
	}

	private void showSupportDialog() {
		StateHelper stateHelper = new StateHelper(requireActivity());
		// The dialog appears at most once, since the flag is stored right after it is shown.
		if (!stateHelper.isSupportDialogShown()) {
			SupportDialogFragment fragment = new SupportDialogFragment();
			fragment.show(requireActivity().getSupportFragmentManager(), "SupportDialogFragment");

			stateHelper.setSupportDialogShown(true);
		}
	}

	private void switchToLiteMode() {
		new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.ui_database_download_switch_lite_title)
				.setMessage(R.string.ui_database_download_switch_lite_text)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.ui_database_download_switch_lite_delete, (dialog, which) -> DatabaseService.switchToLiteDatabase(requireActivity()))
				.show();
	}

	private void setOfflineChecked(final boolean checked) {
		// Keeps the field and the switch agreeing on the mode in one step.
		mCurrentDatabaseMode = checked ? "full" : "lite";
		mDatabaseOfflinePreference.setChecked(checked);
	}

	private void downloadOnWifi(final PermissionResponse response) {
		// With no connection only an error dialog is shown and neither response method runs; Wi-Fi
		// is granted at once, any other connection needs the user's consent.
		if (!Connectivity.isConnected(requireActivity())) {
			onNotConnected();
		} else if (Connectivity.isConnectedWifi(requireActivity())) {
			response.permissionGranted();
		} else {
			askPermission(R.string.ui_database_download_permission_title,
					R.string.ui_database_download_permission_wifi_text, response);
		}
	}

	private void askPermission(final int title, final int message,
	                           final PermissionResponse response) {
		// Dismissing the dialog without pressing a button calls neither permissionGranted nor
		// permissionDenied.
		new AlertDialog.Builder(requireActivity()).setTitle(title)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
					response.permissionDenied();
					dialog.dismiss();
				})
				.setPositiveButton(R.string.ui_download, (dialog, which) -> {
					response.permissionGranted();
					dialog.dismiss();
				}).show();
	}

	private void onNotConnected() {
		new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.ui_database_download_error_noNetwork_title)
				.setMessage(R.string.ui_database_download_error_noNetwork_text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private void bindDatabaseVersion(final DatabaseVersion databaseVersion) {
		// The three local reads are combined only if all succeed; any failure goes to onError, and
		// the remote comparison is then skipped.
		Single.zip(
				mMetaDatabaseGateway.getDatabaseVersion(),
				mMetaDatabaseGateway.getServiceStart(),
				mMetaDatabaseGateway.getServiceEnd(), (version, startDate, endDate) -> {
					// Service dates use the medium date style of the device locale.
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
					String serviceStart = dateFormat.format(startDate);
					String serviceEnd = dateFormat.format(endDate);

					String title = getString(R.string.format_version, version);
					String summary = getString(R.string.ui_settings_database_validity, serviceStart, serviceEnd);

					return new Pair<>(title, summary);
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<Pair<String, String>>() {
					@Override
					public void onSuccess(final Pair<String, String> info) {
						mDatabaseVersionPreference.setTitle(info.first);
						mDatabaseVersionPreference.setSummary(info.second);

						// With the local title and summary in place, the row is then checked
						// against the remote version.
						bindDatabaseUpdate(databaseVersion);
					}

					@Override
					public void onError(Throwable e) {
						Log.e(TAG, e.getMessage(), e);
						CrashlyticsUtils.logException(e);
					}
				});
	}

	private void bindDatabaseVersion(final Throwable throwable) {
		// The throwable is ignored; a failed remote check falls back to the last version the
		// helper cached.
		bindDatabaseVersion(mUpdaterHelper.getLastDatabaseVersionAvailable());
	}

	@UiThread
	private void bindDatabaseUpdate(final DatabaseVersion databaseVersion) {
		// Reads the local version on a new thread so the comparison below runs on the main thread
		// with both values.
		mMetaDatabaseGateway.getDatabaseVersion()
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<String>() {
					@Override
					public void onSuccess(final String version) {
						if (isDisposed()) return;

						bindDatabaseUpdate(databaseVersion, version);
					}

					@Override
					public void onError(final Throwable e) {
						Log.e(TAG, e.getMessage(), e);
						CrashlyticsUtils.logException(e);
					}
				});
	}

	@UiThread
	private void bindDatabaseUpdate(final DatabaseVersion databaseVersion, final String version) {
		// Ends the progress shown by checkForDatabaseUpdate before the row is rebuilt.
		mDatabaseVersionPreference.hideProgress();

		// When the remote version is newer the row becomes a download offer showing its version
		// and formatted size; tapping starts DatabaseService with no extras.
		if (databaseVersion.isNewerThan(version)) {
			mDatabaseVersionPreference.setTitle(R.string.ui_settings_schedules_database_download);
			mDatabaseVersionPreference.setIcon(R.drawable.ic_settings_schedules_download);
			mDatabaseVersionPreference.setSummary(getString(R.string.ui_database_versionSize,
					databaseVersion.getVersion(),
					Formatter.formatFileSize(requireActivity(), databaseVersion.getSize())));
			mDatabaseVersionPreference.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(requireActivity(), DatabaseService.class);
				requireActivity().startService(intent);
				return true;
			});
		} else {
			// Otherwise the title and summary set by bindDatabaseVersion stay, and tapping runs
			// the remote check again.
			mDatabaseVersionPreference.setIcon(R.drawable.ic_settings_schedules);
			mDatabaseVersionPreference.setOnPreferenceClickListener(preference -> {
				checkForDatabaseUpdate();
				return true;
			});
		}
	}

	@UiThread
	private void checkForDatabaseUpdate() {
		mDatabaseVersionPreference.setProgressTitle(R.string.ui_settings_schedules_database_checking);
		mDatabaseVersionPreference.showProgress(false);

		// This Single is not added to mDisposables; isDisposed below only checks this observer.
		new DatabaseUpdateCloudGateway().getLastDatabaseVersion(requireActivity())
				.subscribe(new DisposableSingleObserver<DatabaseVersion>() {
					@Override
					public void onSuccess(final DatabaseVersion databaseVersion) {
						if (isDisposed()) return;

						// Recording the check lets later calls to bindDatabaseUpdate() use the
						// cached version while needCheck is false.
						mUpdaterHelper.updateLastCheck(databaseVersion);
						bindDatabaseVersion(databaseVersion);
					}

					@Override
					public void onError(final Throwable e) {
						Log.e(TAG, e.getMessage(), e);
						CrashlyticsUtils.logException(e);
						if (isDisposed()) return;

						bindDatabaseVersion(e);
					}
				});
	}

	private void showRealtimeScheduleDialog() {
		final RealtimeSchedulesDialogFragment fragment = new RealtimeSchedulesDialogFragment();
		fragment.show(requireActivity().getSupportFragmentManager(), "RealtimeSchedulesDialogFragment");
	}

	private void showManageSpaceDialog() {
		mMetaDatabaseGateway.getDatabaseMode()
				.doOnSubscribe(mDisposables::add)
				.subscribe(new DisposableSingleObserver<String>() {
					@Override
					public void onSuccess(final String mode) {
						if (isDisposed()) return;

						// Size is taken from the app's database file; File.length returns 0 when
						// it doesn't exist, so the dialog then shows a zero size.
						File databasePath = requireActivity().getDatabasePath("data-4.8.db");
						String fileSize = Formatter.formatFileSize(requireActivity(), databasePath.length());
						String message;
						// Full mode selects the offline wording and any other mode the online
						// wording, both formatted with the same size.
						if ("full".equals(mode)) {
							message = getString(R.string.ui_settings_manageSpace_dialog_content_offline, fileSize);
						} else {
							message = getString(R.string.ui_settings_manageSpace_dialog_content_online, fileSize);
						}

						new MaterialDialog.Builder(requireActivity())
								.title(R.string.ui_settings_manageSpace_dialog_title)
								.content(message)
								.positiveText("Ok")
								.show();
					}

					@Override
					public void onError(final Throwable e) {
						Log.e(TAG, e.getMessage(), e);
					}
				});
	}
}
