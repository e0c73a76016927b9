/*
 * Tells the user whether a newer app version or a newer database is available. loadAppVersion
 * fetches the latest database version and the app version together with Single.zip and pairs them
 * in an UpdateState. That state is kept in the saved instance state, so a recreated fragment binds
 * it again without fetching. bindUpdateState picks one case: a newer app comes before a newer
 * database, and with neither the host is told no update exists. The update button opens the app's
 * store page or starts DatabaseService, then finishes the activity with RESULT_CANCELED.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.R;
import net.garvotia.data.gateway.cloud.DatabaseUpdateCloudGateway;
import net.garvotia.data.gateway.cloud.VersionCloudGateway;
import net.garvotia.data.model.DatabaseVersion;
import net.garvotia.data.model.Version;
import net.garvotia.service.DatabaseService;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

public class VersionOnboardingFeedbackFragment extends Fragment {

    private static final String TAG = LogUtil.makeLogTag(VersionOnboardingFeedbackFragment.class);

    /**
     * Null until a fetch succeeds; when it is restored non-null, onViewCreated binds it without
     * calling the network.
     */
    private UpdateState mUpdateState;

    private View mProgressBar;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private Button mUpdateButton;

    /**
     * Cleared, not disposed, in onDestroyView, so the same container can take new subscriptions
     * when the view is created again.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public interface Callback {
        void onNoUpdateAvailable();

        void onUpdateAvailable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            mUpdateState = savedInstanceState.getParcelable("VersionOnboardingFeedbackFragment.UPDATE_STATE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_freeback_onboarding_version, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(android.R.id.progress);
        mTitleTextView = (TextView) view.findViewById(android.R.id.title);
        mMessageTextView = (TextView) view.findViewById(android.R.id.message);
        mUpdateButton = (Button) view.findViewById(android.R.id.button1);

        // Null on first creation, or when an earlier fetch failed or had not finished before the
        // state was saved.
        if (mUpdateState == null) {
            loadAppVersion();
        } else {
            bindUpdateState(mUpdateState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, and restoring that null leads onViewCreated to fetch again.
        outState.putParcelable("VersionOnboardingFeedbackFragment.UPDATE_STATE", mUpdateState);
    }

    @Override
    public void onDestroyView() {
        // Cancels a fetch still in flight so its callbacks do not touch views that are gone.
        mDisposables.clear();
        super.onDestroyView();
    }

    /**
     * Each call starts a new fetch; it needs an attached context, since requireContext throws
     * otherwise.
     */
    public void loadAppVersion() {
        final DatabaseUpdateCloudGateway databaseUpdateGateway = new DatabaseUpdateCloudGateway();
        final VersionCloudGateway versionGateway = new VersionCloudGateway();

        // zip waits for both sources and emits only if both succeed; the lambda takes the database
        // version first, while the constructor wants the app version first.
        Single.zip(databaseUpdateGateway.getLastDatabaseVersion(requireContext()),
                versionGateway.getVersion(),
                (databaseVersion, version) -> new UpdateState(version, databaseVersion))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(mDisposables::add)
                .subscribe(new DisposableSingleObserver<UpdateState>() {
                    @Override
                    public void onSuccess(UpdateState updateState) {
                        if (isDisposed()) {
                            return;
                        }
                        mUpdateState = updateState;
                        bindUpdateState(updateState);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        // A failed fetch is treated as no update, so the host's flow still moves
                        // on.
                        CrashlyticsUtils.logException(throwable);
                        if (!isDisposed()) {
                            dispatchNoUpdateAvailable();
                        }
                    }
                });
    }

    private void bindUpdateState(UpdateState updateState) {
        final Version version = updateState.getVersion();
        final DatabaseVersion databaseVersion = updateState.getDatabaseVersion();

        // 638 is the version code of this build
        if (638 < version.getVersionCode()) {
            // Only the app update is shown when both the app and the database are newer.
            onNewAppVersion(version);
            dispatchUpdateAvailable();
        } else if (databaseVersion.isNewer()) {
            onNewDatabaseVersion(databaseVersion);
            dispatchUpdateAvailable();
        } else {
            dispatchNoUpdateAvailable();
        }
    }

    private void dispatchUpdateAvailable() {
        // Throws if the fragment is detached; a host that does not implement Callback is told
        // nothing.
        final FragmentActivity activity = requireActivity();
        if (activity instanceof Callback) {
            ((Callback) activity).onUpdateAvailable();
        }
    }

    private void dispatchNoUpdateAvailable() {
        final FragmentActivity activity = requireActivity();
        if (activity instanceof Callback) {
            ((Callback) activity).onNoUpdateAvailable();
        }
    }

    private void onNewAppVersion(Version version) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mTitleTextView.setText(R.string.ui_app_updateAvailable);
        mMessageTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_about_logo, 0, 0);
        mMessageTextView.setText(
                getString(R.string.format_version, version.getVersionName()));

        mMessageTextView.setVisibility(View.VISIBLE);
        mUpdateButton.setVisibility(View.VISIBLE);

        // Opens the store page, then finishes the activity with RESULT_CANCELED.
        mUpdateButton.setOnClickListener((v) -> {
            startPlayStore();
            requireActivity().setResult(Activity.RESULT_CANCELED);
            requireActivity().finish();
        });
    }


    private void startPlayStore() {
        // The market scheme is tried first; if no app handles it, the catch opens the same page
        // over the web.
        final Uri uri = Uri.parse("market://details?id=" + requireActivity().getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + requireActivity().getPackageName())));
        }
    }

    private void onNewDatabaseVersion(DatabaseVersion databaseVersion) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mTitleTextView.setText(R.string.ui_database_updateAvailable);
        // getSize is turned into a readable, locale-aware size string for the message.
        final String size = Formatter.formatFileSize(requireContext(), databaseVersion.getSize());
        mMessageTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_download_72dp, 0, 0);
        mMessageTextView.setText(
                getString(R.string.ui_database_versionSize,
                        databaseVersion.getVersion(),
                        size));

        mMessageTextView.setVisibility(View.VISIBLE);
        mUpdateButton.setVisibility(View.VISIBLE);

        mUpdateButton.setOnClickListener((v) -> {
            // DatabaseService is started to do the update, and the activity finishes right after.
            final Intent intent = new Intent(requireActivity(), DatabaseService.class);
            requireActivity().startService(intent);
            requireActivity().setResult(Activity.RESULT_CANCELED);
            requireActivity().finish();
        });
    }

    /**
     * Pairs both fetch results so they can be put in a Bundle as one Parcelable.
     */
    private static class UpdateState implements Parcelable {
        private Version mVersion;
        private DatabaseVersion mDatabaseVersion;

        private UpdateState(Version version, DatabaseVersion databaseVersion) {
            this.mVersion = version;
            this.mDatabaseVersion = databaseVersion;
        }

        protected UpdateState(Parcel in) {
            // Reads in the same order writeToParcel writes: app version first, then database
            // version.
            mVersion = in.readParcelable(Version.class.getClassLoader());
            mDatabaseVersion = in.readParcelable(DatabaseVersion.class.getClassLoader());
        }

        public Version getVersion() {
            return mVersion;
        }

        public DatabaseVersion getDatabaseVersion() {
            return mDatabaseVersion;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mVersion, flags);
            dest.writeParcelable(mDatabaseVersion, flags);
        }

        /**
         * Parcelable needs this CREATOR so getParcelable in onCreate can rebuild the state.
         */
        public static final Creator<UpdateState> CREATOR = new Creator<UpdateState>() {
            @Override
            public UpdateState createFromParcel(Parcel in) {
                return new UpdateState(in);
            }

            @Override
            public UpdateState[] newArray(int size) {
                return new UpdateState[size];
            }
        };
    }
}
