/*
 * Wraps Google Sign-In with options that request the Drive app-folder scope and the user's email.
 * Each public method builds its options through getGoogleSignInOptions and gets a client from the
 * stored context. It returns the Play services Task with listeners attached. signIn attempts a
 * silent sign-in, getSignInIntent supplies the interactive flow and signOut ends the session.
 * Failures are only logged here; callers still see them through the returned task.
 */
package net.garvotia.data.gateway.cloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.Task;

import net.garvotia.utils.LogUtil;

/**
 * Account Cloud Gateway. Used to sign in/out.
 */
public class AccountCloudGateway {
    private static final String TAG = LogUtil.makeLogTag(AccountCloudGateway.class);

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context The context
     */
    public AccountCloudGateway(final Context context) {
        // Kept for every client this class creates, so it must stay valid as long as this gateway
        // is used.
        mContext = context;
    }

    /**
     * Sign-in the account of the phone.
     */
    public Task<GoogleSignInAccount> signIn() {
        // Passing null leaves out the account name, so Play services picks the account for the
        // silent sign-in.
        final GoogleSignInOptions signInOptions = getGoogleSignInOptions(null);
        return GoogleSignIn.getClient(mContext, signInOptions)
                .silentSignIn()
                .addOnSuccessListener(this::onSignedInSuccess)
                .addOnFailureListener(this::onSignedInFail);
    }

    /**
     * Returns the intent for the interactive sign-in screen for the caller to launch. It is built
     * with the same options as signIn, so the requested scope and email match.
     */
    public Intent getSignInIntent() {
        final GoogleSignInOptions signInOptions = getGoogleSignInOptions(null);
        return GoogleSignIn.getClient(mContext, signInOptions).getSignInIntent();
    }

    /**
     * Silently sign-in the given account.
     */
    public Task<GoogleSignInAccount> signIn(final String account) {
        // Setting the account name ties the silent sign-in to that one account.
        final GoogleSignInOptions signInOptions = getGoogleSignInOptions(account);
        return GoogleSignIn.getClient(mContext, signInOptions).silentSignIn()
                .addOnSuccessListener(this::onSignedInSuccess)
                .addOnFailureListener(this::onSignedInFail);
    }

    /**
     * Does nothing; the caller handles the signed-in account through the returned task.
     */
    private void onSignedInSuccess(GoogleSignInAccount result) {
    }

    private void onSignedInFail(Throwable throwable) {
        // Only logs; the returned task still completes with this failure.
        Log.e(TAG, "onSignedInFail " + throwable.getMessage(), throwable);
    }

    /**
     * Sign-out the previously connected account.
     */
    public Task<?> signOut() {
        final GoogleSignInOptions signInOptions = getGoogleSignInOptions(null);
        // Uses the same options as sign-in so the client targets the same configuration.
        return GoogleSignIn.getClient(mContext, signInOptions).signOut()
                .addOnSuccessListener(this::onSignedOutSuccess)
                .addOnFailureListener(this::onSignedOutFail);
    }

    private void onSignedOutSuccess(Void aVoid) {
    }

    private void onSignedOutFail(Throwable throwable) {
        Log.e(TAG, "onSignedOutFail " + throwable.getMessage(), throwable);
    }

    /**
     * Every client starts from DEFAULT_SIGN_IN, adds the app-folder scope and email, and sets an
     * account name only when one is given.
     */
    private static GoogleSignInOptions getGoogleSignInOptions(final String account) {
        GoogleSignInOptions.Builder option = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestEmail();
        if (account != null) {
            option.setAccountName(account);
        }
        return option.build();
    }

}
