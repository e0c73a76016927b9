/*
 * Drives a six-page onboarding ViewPager: each page is inflated from a layout array, and a
 * parallel controller array can attach behavior to the inflated view. Pages 0 and 4 each have
 * their own AccountViewController, which listens for account-change broadcasts and switches
 * between sign-in button, progress bar and user details. Page 3 ties an offline-mode switch to the
 * stored database mode, asking before a download over an unsuitable network. The host forwards
 * page changes through onPageChanged so controllers know which page has focus, and calls onDestroy
 * so controllers can unregister receivers. Sign-in requests go back to the host through Callback.
 */
package net.garvotia.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.R;
import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.Account;
import net.garvotia.data.model.PermissionResponse;
import net.garvotia.service.DatabaseService;
import net.garvotia.tranformation.CircleTransform;
import net.garvotia.utils.Connectivity;
import net.garvotia.utils.LogUtil;

/**
 * Adapter pour le tutoriel de l'application.
 */
public class OnboardingAdapter extends PagerAdapter {

    private static final String TAG = LogUtil.makeLogTag(OnboardingAdapter.class);

    /**
     * Implemented by the host; requestSignIn runs when the sign-in button on an account page is
     * tapped, and the outcome comes back as broadcasts.
     */
    public interface Callback {
        void requestSignIn();
    }

    /**
     * Interface commune aux interractions avec les views.
     */
    private interface OnboardingViewController {
        /**
         * Called from createView each time the page is inflated, with that view's context;
         * controllers look up their widgets here.
         */
        void onViewCreated(Context context, View view, Callback callback);

        /**
         * onFocus and onBlur are driven only by onPageChanged.
         */
        void onFocus();

        void onBlur();

        /**
         * Called from the adapter's onDestroy for every non-null controller.
         */
        void onDestroy(Context context);
    }

    /**
     * Gestion de l'écran de login.
     */
    public static class AccountViewController implements OnboardingViewController {

        /**
         * Only gates the failure toast, so an account page that is not on screen stays silent.
         */
        private boolean mHasFocus;
        private boolean mReceiverRegistered;

        /**
         * The auth handlers null-check each of these, so a layout missing one of these ids only
         * skips that widget.
         */
        private SignInButton mSignInButton;
        private View mProgressBar;
        private View mUserLayout;
        private TextView mUserDisplayName;
        private TextView mUserEmail;
        private ImageView mUserAvatar;

        @Override
        public void onViewCreated(Context context, View view, Callback callback) {
            mSignInButton = (SignInButton) view.findViewById(R.id.actionSignIn);
            mSignInButton.setSize(SignInButton.SIZE_STANDARD);
            mSignInButton.setOnClickListener(view1 -> callback.requestSignIn());
            mProgressBar = view.findViewById(android.R.id.progress);
            mUserLayout = view.findViewById(R.id.userLayout);
            mUserDisplayName = (TextView) view.findViewById(R.id.username);
            mUserEmail = (TextView) view.findViewById(R.id.email);
            mUserAvatar = (ImageView) view.findViewById(R.id.userAvatar);
            // These four action strings must match the cases in mBroadcastReceiver. Each
            // AccountViewController instance registers its own receiver, so both account pages
            // update on the same broadcast.
            IntentFilter intentFilter = new IntentFilter("AccountManager.ACTION_USER_CHANGE_START");
            intentFilter.addAction("AccountManager.ACTION_USER_CHANGE_SUCCESS");
            intentFilter.addAction("AccountManager.ACTION_USER_CHANGE_FAILURE");
            intentFilter.addAction("AccountManager.ACTION_USER_CHANGE_CANCELED");
            context.registerReceiver(mBroadcastReceiver, intentFilter);
            mReceiverRegistered = true;
        }

        @Override
        public void onFocus() {
            mHasFocus = true;
        }

        @Override
        public void onBlur() {
            mHasFocus = false;
        }

        /**
         * Unregistering a receiver that was never registered throws, so this only unregisters when
         * onViewCreated ran for this controller.
         */
        @Override
        public void onDestroy(Context context) {
            if (mReceiverRegistered) {
                context.unregisterReceiver(mBroadcastReceiver);
                mReceiverRegistered = false;
            }
        }

        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive " + intent.getAction());
                String action = intent.getAction();
                // Switching on a null String would throw a NullPointerException, so intents
                // without an action are dropped.
                if (action == null) {
                    return;
                }
                switch (action) {
                    case "AccountManager.ACTION_USER_CHANGE_START": {
                        onAuthPending(context, intent);
                        break;
                    }
                    case "AccountManager.ACTION_USER_CHANGE_SUCCESS": {
                        onAuthSuccess(context, intent);
                        break;
                    }
                    case "AccountManager.ACTION_USER_CHANGE_FAILURE": {
                        onAuthFailure(context);
                        break;
                    }
                    case "AccountManager.ACTION_USER_CHANGE_CANCELED": {
                        onAuthCanceled();
                        break;
                    }
                }
            }
        };

        /**
         * Shows only the progress bar while an account change is under way; context and intent are
         * not read.
         */
        private void onAuthPending(Context context, Intent intent) {
            if (mSignInButton != null) {
                mSignInButton.setVisibility(View.GONE);
            }
            if (mUserLayout != null) {
                mUserLayout.setVisibility(View.GONE);
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        private void onAuthSuccess(Context context, Intent intent) {
            Account account = intent.getParcelableExtra("AccountManager.ACCOUNT");
            // A success broadcast without an account extra is ignored, leaving the widgets as they
            // were, for example with the progress bar still showing after onAuthPending.
            if (account == null) {
                return;
            }
            if (mSignInButton != null) {
                mSignInButton.setVisibility(View.GONE);
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mUserLayout != null) {
                mUserLayout.setVisibility(View.VISIBLE);
            }
            if (mUserDisplayName != null) {
                mUserDisplayName.setText(account.getDisplayName());
            }
            if (mUserEmail != null) {
                mUserEmail.setText(account.getEmail());
            }
            if (mUserAvatar != null) {
                // Without a photo URL the avatar keeps what it showed before. With one, Picasso
                // crops the image to a circle and shows the placeholder while loading or on error.
                if (account.getPhotoUrl() != null) {
                    Picasso.get()
                            .load(account.getPhotoUrl())
                            .transform(new CircleTransform(context))
                            .placeholder(R.drawable.ic_login_avatar_placeholder)
                            .error(R.drawable.ic_login_avatar_placeholder)
                            .into(mUserAvatar);
                }
            }
        }

        /**
         * Restores the sign-in button; unlike onAuthCanceled, it also shows an error toast on the
         * focused page.
         */
        private void onAuthFailure(Context context) {
            if (mSignInButton != null) {
                mSignInButton.setVisibility(View.VISIBLE);
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mUserLayout != null) {
                mUserLayout.setVisibility(View.GONE);
            }

            if (mHasFocus) {
                Toast.makeText(context, R.string.ui_error_default, Toast.LENGTH_SHORT).show();
            }
        }

        private void onAuthCanceled() {
            if (mSignInButton != null) {
                mSignInButton.setVisibility(View.VISIBLE);
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mUserLayout != null) {
                mUserLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gestion de l'écran des prochains départs.
     */
    private static class SchedulesViewController implements OnboardingViewController {
        /**
         * Kept from onViewCreated for dialogs, toasts, connectivity checks and DatabaseService
         * calls.
         */
        private Context mContext;

        private MetaDatabaseGateway mMetaDatabaseGateway;

        private SwitchCompat mOfflineMode;
        /**
         * "?" means the mode has not been read yet; otherwise this holds the last mode read or
         * chosen, "full" or "lite".
         */
        private String mCurrentDatabaseMode = "?";

        @Override
        public void onViewCreated(Context context, View view, Callback callback) {
            mContext = context;
            mMetaDatabaseGateway = new MetaDatabaseGateway();

            mOfflineMode = (SwitchCompat) view.findViewById(R.id.settingOfflineMode);

            // No schedulers are set here, so the result arrives on whatever thread getDatabaseMode
            // emits on. The mode is stored before the switch is set, so if the listener fires it
            // finds the same mode and does nothing. An error leaves the mode at "?", which
            // disables the switch logic.
            mMetaDatabaseGateway
                    .getDatabaseMode()
                    .subscribe(
                            new DisposableSingleObserver<String>() {
                                @Override
                                public void onSuccess(String mode) {
                                    mCurrentDatabaseMode = mode;
                                    mOfflineMode.setChecked("full".equals(mode));
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            }
                    );

            // Toggles are ignored until the mode is known. For example, with "lite" stored,
            // checking the switch gives "full", which differs, so toggleDatabaseMode runs.
            mOfflineMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if ("?".equals(mCurrentDatabaseMode)) {
                    return;
                }
                String loadedDatabase = isChecked ? "full" : "lite";
                if (!loadedDatabase.equals(mCurrentDatabaseMode)) {
                    toggleDatabaseMode();
                }
            });
        }

        /**
         * Re-reads the mode on a new thread and handles it on the main thread, where dialogs and
         * toasts can be shown, then switches to the opposite mode; any value other than "full" or
         * "lite" does nothing.
         */
        private void toggleDatabaseMode() {
            mMetaDatabaseGateway
                    .getDatabaseMode()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new DisposableSingleObserver<String>() {
                                @Override
                                public void onSuccess(String mode) {
                                    if ("full".equals(mode)) {
                                        switchToLiteMode();
                                    } else if ("lite".equals(mode)) {
                                        switchToFullMode();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            }
                    );

        }

        /**
         * Active le mode Offline.
         */
        private void switchToFullMode() {
            // On a grant, the mode is set to "full" before the switch is checked, so the listener
            // sees no difference and does not toggle again.
            downloadOnWifi(new PermissionResponse() {
                @Override
                public void permissionGranted() {
                    DatabaseService.downloadFullDatabase(mContext);
                    Toast.makeText(mContext, R.string.ui_database_downloading, Toast.LENGTH_SHORT).show();
                    mCurrentDatabaseMode = "full";
                    setOfflineChecked(true);
                }

                @Override
                public void permissionDenied() {
                    // Puts the switch back to unchecked, matching the unchanged "lite" mode.
                    setOfflineChecked(false);
                }
            });
        }

        /**
         * Active le mode Online.
         */
        private void switchToLiteMode() {
            // Mirror of switchToFullMode: a grant records "lite" before unchecking the switch, and
            // a denial re-checks it.
            downloadOnData(new PermissionResponse() {
                @Override
                public void permissionGranted() {
                    DatabaseService.downloadLiteDatabase(mContext);
                    Toast.makeText(mContext, R.string.ui_database_downloading, Toast.LENGTH_SHORT).show();
                    mCurrentDatabaseMode = "lite";
                    setOfflineChecked(false);
                }

                @Override
                public void permissionDenied() {
                    setOfflineChecked(true);
                }
            });
        }

        private void setOfflineChecked(boolean checked) {
            mOfflineMode.setChecked(checked);
        }

        /**
         * Proposition de téléchargement en fonction du réseau utilisé.
         * 
         * @param permissionResponse
         *            Callback en fonction de la réponse de l'utilisateur
         */
        private void downloadOnWifi(final PermissionResponse permissionResponse) {
            // Without any network, neither callback runs. On wifi the grant is immediate, and on
            // other networks the user is asked first.
            if (!Connectivity.isConnected(mContext)) {
                onNotConnected();
                return;
            }

            if (Connectivity.isConnectedWifi(mContext)) {
                permissionResponse.permissionGranted();
            } else {
                askPermission(
                        R.string.ui_database_download_permission_title,
                        R.string.ui_database_download_permission_wifi_text,
                        permissionResponse
                );
            }
        }

        /**
         * Proposition de téléchargement en fonction du réseau utilisé.
         * 
         * @param permissionResponse
         *            Callback en fonction de la réponse de l'utilisateur
         */
        private void downloadOnData(final PermissionResponse permissionResponse) {
            if (!Connectivity.isConnected(mContext)) {
                onNotConnected();
                return;
            }
            // Lite mode only prompts when the connection is not fast.
            if (Connectivity.isConnectedFast(mContext)) {
                permissionResponse.permissionGranted();
            } else {
                askPermission(
                        R.string.ui_database_download_permission_title,
                        R.string.ui_database_download_permission_slow_text,
                        permissionResponse
                );
            }
        }

        /**
         * Demande l'autorisation pour télécharger la base de données.
         * 
         * @param title
         *            Titre à afficher
         * @param body
         *            Contenu à afficher
         * @param permissionResponse
         *            Callback en fonction de la réponse de l'utilisateur.
         */
        private void askPermission(final int title, final int body, final PermissionResponse permissionResponse) {
            // Cancel resets the switch to the stored mode and then calls permissionDenied;
            // Download only calls permissionGranted, which records the new mode itself.
            new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(body)
                    .setNegativeButton(
                            android.R.string.cancel,
                            (dialog, which) -> {
                                setOfflineChecked("full".equals(mCurrentDatabaseMode));
                                permissionResponse.permissionDenied();
                                dialog.dismiss();
                            }
                    )
                    .setPositiveButton(
                            R.string.ui_download,
                            (dialog, which) -> {
                                permissionResponse.permissionGranted();
                                dialog.dismiss();
                            }
                    )
                    .show();
        }

        /**
         * Affiche un message d'erreur lorsqu'il n'y a pas de réseau.
         */
        private void onNotConnected() {
            // Snaps the switch back to the stored mode before explaining why nothing was
            // downloaded.
            setOfflineChecked("full".equals(mCurrentDatabaseMode));
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.ui_database_download_error_noNetwork_title)
                    .setMessage(R.string.ui_database_download_error_noNetwork_text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        /**
         * This page has no focus-dependent behavior and holds no receiver, so the lifecycle hooks
         * are empty.
         */
        @Override
        public void onFocus() {

        }

        @Override
        public void onBlur() {

        }

        @Override
        public void onDestroy(Context context) {

        }
    }

    private final LayoutInflater mLayoutInflater;

    /**
     * Page layouts in display order; getCount uses its length, and mViewControllers is indexed by
     * the same positions, so both arrays must stay the same length.
     */
    private final int mViews[] = new int[]{
            R.layout.onboarding_welcome,
            R.layout.onboarding_map,
            R.layout.onboarding_lines,
            R.layout.onboarding_schedules,
            R.layout.onboarding_favorites,
            R.layout.onboarding_widgets
    };

    /**
     * A null entry means the page has no behavior. The two AccountViewController entries are
     * separate instances, each with its own views and receiver.
     */
    private final OnboardingViewController mViewControllers[] = new OnboardingViewController[]{
            new AccountViewController(),
            null,
            null,
            new SchedulesViewController(),
            new AccountViewController(),
            null
    };

    private final Callback mCallback;

    public OnboardingAdapter(Context context, Callback callback) {
        mLayoutInflater = LayoutInflater.from(context);
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mViews.length;
    }

    /**
     * The account controllers unregister their receivers here, so skipping this call leaves those
     * receivers registered on the context.
     */
    public void onDestroy(Context context) {
        for (OnboardingViewController viewController : mViewControllers) {
            if (viewController != null) {
                viewController.onDestroy(context);
            }
        }
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // The inflated view itself is returned as the page key; isViewFromObject matches it by
        // identity and destroyItem removes it from the pager.
        final View view = createView(position, container);
        ((ViewPager) container).addView(view, 0);
        return view;
    }

    /**
     * Only the view is removed; the controller keeps its state and wires the next view for that
     * position when the page is created again.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Inflates without attaching, since instantiateItem adds the view to the pager, and then lets
     * the page's controller, if any, wire up the new view.
     */
    private View createView(int position, View container) {
        final int layoutRes = mViews[position];
        final View view = mLayoutInflater.inflate(layoutRes, (ViewGroup) container, false);

        final OnboardingViewController viewController = mViewControllers[position];
        if (viewController != null) {
            viewController.onViewCreated(view.getContext(), view, mCallback);
        }

        return view;
    }

    public void onPageChanged(Activity activity, int oldPosition, int currentPosition) {
        // A negative oldPosition means there was no previous page, so only the new page gets
        // focus. The old page is blurred before the new one is focused.
        final OnboardingViewController oldViewController = (oldPosition < 0) ? null : mViewControllers[oldPosition];
        if (oldViewController != null) {
            oldViewController.onBlur();
        }

        final OnboardingViewController viewController = mViewControllers[currentPosition];
        if (viewController != null) {
            viewController.onFocus();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
