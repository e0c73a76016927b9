/*
 * Manages Google sign-in and the stored accounts, turning each Google sign-in result into an
 * Account record that the repository saves as primary. Sign-in, account change and deletion come
 * back as RxJava Single or Completable chains, and outcomes are announced through context
 * broadcasts that use the ACTION_ constants. The START broadcast, and in changeAccount the switch
 * of primary account, happen when the method is called, not when the result is subscribed. A
 * successful sign-in or account change also starts a read through SyncService.
 */
package net.garvotia.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.Collection;

import net.garvotia.data.gateway.cloud.PeopleCloudGateway;
import net.garvotia.data.model.Account;
import net.garvotia.data.repository.AccountRepository;
import net.garvotia.service.SyncService;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;
import net.garvotia.utils.PrefUtils;
import net.garvotia.utils.RxGmsTask;

/**
 * Gestionnaire de Compte et d'authentification auprès des services Google.
 */
public class AccountManager {

    private static final String TAG = LogUtil.makeLogTag(AccountManager.class);

    public static final String ACTION_USER_CHANGE_START = "AccountManager.ACTION_USER_CHANGE_START";
    public static final String ACTION_USER_CHANGE_SUCCESS = "AccountManager.ACTION_USER_CHANGE_SUCCESS";
    public static final String ACTION_USER_CHANGE_FAILURE = "AccountManager.ACTION_USER_CHANGE_FAILURE";
    public static final String ACTION_USER_CHANGE_CANCELED = "AccountManager.ACTION_USER_CHANGE_CANCELED";
    public static final String ACTION_USER_DELETED = "AccountManager.ACTION_USER_DELETED";

    /**
     * Key under which the success broadcast carries the signed-in Account.
     */
    public static final String EXTRA_ACCOUNT = "AccountManager.ACCOUNT";

    /**
     * Lazily created shared instance; the constructor stays public, so other instances with their
     * own repository can still be built.
     */
    private static AccountManager INSTANCE;

    private AccountRepository mAccountRepository;

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized AccountManager getInstance(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AccountManager(context);
        }
        return INSTANCE;
    }

    public AccountManager(final Context context) {
        mAccountRepository = new AccountRepository(context);
    }

    /**
     * Retourne un filtre contenant la liste des actions à souscrire pour
     * être averti des changements de comptes.
     *
     * @return L'objet IntentFilter à utiliser pour la souscription.
     */
    public IntentFilter getUserChangedBroadcastIntent() {
        // The filter covers start, success, failure and deletion; ACTION_USER_CHANGE_CANCELED is
        // not added, so a receiver registered only with this filter does not get cancellations.
        final IntentFilter intentFilter = new IntentFilter(ACTION_USER_CHANGE_START);
        intentFilter.addAction(ACTION_USER_CHANGE_SUCCESS);
        intentFilter.addAction(ACTION_USER_CHANGE_FAILURE);
        intentFilter.addAction(ACTION_USER_DELETED);
        return intentFilter;
    }

    /**
     * Signs out, then signs in again; signIn(context) is evaluated while the chain is built, so
     * its START broadcast goes out at once, before the sign-out has run.
     */
    public Single<Account> troubleShootingAccount(Context context) {
        return signOut()
                .andThen(signIn(context));
    }

    /**
     * Change le compte principal.
     *
     * @param context L'instance du contexte.
     * @param email   L'adresse email de l'utilisateur à définir.
     */
    public Single<Account> changeAccount(final Context context, String email) {
        // Sent at call time, before anything subscribes.
        context.sendBroadcast(new Intent(ACTION_USER_CHANGE_START));

        // The new primary is stored before the sign-in so that the sign-in uses this email; it
        // stays set even if the sign-in then fails.
        mAccountRepository.setPrimaryAccount(email);
        return singInWithPrimaryAccount()
                .doOnSuccess(account -> {
                    // The previous user's settings are cleared only after the sign-in succeeds,
                    // and then a sync read starts for the new account.
                    PrefUtils.clearUserSettings(context);
                    SyncService.startRead(context);

                    // Receivers find the Account under EXTRA_ACCOUNT; on error only a FAILURE
                    // broadcast with no extra is sent.
                    final Intent intent = new Intent(ACTION_USER_CHANGE_SUCCESS);
                    intent.putExtra(EXTRA_ACCOUNT, account);
                    context.sendBroadcast(intent);
                })
                .doOnError(e -> context.sendBroadcast(new Intent(ACTION_USER_CHANGE_FAILURE)));
    }

    public Single<Account> signIn(Context context) {
        // Sent at call time; this method sends no FAILURE broadcast, so errors reach only the
        // subscriber.
        context.sendBroadcast(new Intent(ACTION_USER_CHANGE_START));

        // The Google result becomes an Account (the stored one when it matches), gets a cover URL
        // if it has none, and is saved as primary before the success side effects run.
        return RxGmsTask.asSingle(mAccountRepository.signIn())
                .map(mapGoogleSignInAccountToAccount())
                .flatMap(this::fetchGoogleAccountCover)
                .flatMap(mAccountRepository::addPrimaryAccount)
                .doOnSuccess(account -> {
                    SyncService.startRead(context);

                    final Intent intent = new Intent(ACTION_USER_CHANGE_SUCCESS);
                    intent.putExtra(EXTRA_ACCOUNT, account);
                    context.sendBroadcast(intent);
                });
    }

    /**
     * Signs in with the stored primary email and saves the result again; unlike signIn it fetches
     * no cover and sends no broadcasts.
     */
    public Single<Account> singInWithPrimaryAccount() {
        return mAccountRepository.getPrimaryAccount()
                .flatMap(account -> RxGmsTask.asSingle(mAccountRepository.signIn(account.getEmail())))
                .map(mapGoogleSignInAccountToAccount())
                .flatMap(mAccountRepository::addPrimaryAccount);

    }

    /**
     * Deconnexion de l'utilisateur.
     */
    public Completable signOut() {
        return RxGmsTask.asCompletable(mAccountRepository.signOut());
    }

    /**
     * Déclenché lorsque l'utilisateur annule la demande de connexion.
     *
     * @param context L'instance du contexte.
     */
    public void onSignInCanceled(final Context context) {
        context.sendBroadcast(new Intent(ACTION_USER_CHANGE_CANCELED));
    }

    /**
     * Retourne la liste des utilisateurs enregistrés.
     *
     * @return La liste des utilisateurs.
     */
    public Single<Collection<Account>> getAccounts() {
        return mAccountRepository.getAccounts();
    }

    /**
     * Retourne l'utilisateur en cours.
     *
     * @return L'instance de l'utilisateur en cours.
     */
    public Single<Account> getPrimaryAccount() {
        return mAccountRepository.getPrimaryAccount();
    }

    /**
     * Supprime un compte utilisateur.
     *
     * @param context L'instance du contexte utilisée.
     * @param account Le compte à supprimer.
     * @return Un RxJava Completable.
     */
    public Completable deleteAccount(final Context context, final Account account) {
        Completable completable;
        // A primary account is signed out first, then removed, and a sync read starts; any other
        // account is only removed from the repository.
        if (account.isPrimary()) {
            completable = signOut()
                    .andThen(Completable.fromAction(() -> {
                        mAccountRepository.deleteAccount(account.getEmail());
                        SyncService.startRead(context);
                    }));
        } else {
            completable = Completable
                    .fromAction(() -> mAccountRepository.deleteAccount(account.getEmail()));
        }

        // DELETED is broadcast only on completion, so a failed sign-out or delete sends nothing.
        return completable
                .doOnComplete(() -> context.sendBroadcast(new Intent(ACTION_USER_DELETED)));
    }

    private Function<GoogleSignInAccount, Account> mapGoogleSignInAccountToAccount() {
        return googleAccount -> {
            // Synchronous lookup by email. When the stored account matches under Account.equals,
            // the stored instance is returned with its saved fields, such as a cover URL, and
            // fetchGoogleAccountCover can then skip the network call.
            Optional<Account> accountOptional = mAccountRepository.getAccountSync(googleAccount.getEmail());
            if (!accountOptional.isEmpty() && Account.equals(googleAccount, accountOptional.get())) {
                return accountOptional.get();
            } else {
                // Otherwise a fresh account is built from the Google profile and flagged as new;
                // no cover URL is set here, so signIn will fetch one.
                return new Account()
                        .setId(googleAccount.getId())
                        .setDisplayName(googleAccount.getDisplayName())
                        .setEmail(googleAccount.getEmail())
                        .setPhotoUrl(googleAccount.getPhotoUrl())
                        .setIsNew(true);
            }
        };
    }

    private Single<Account> fetchGoogleAccountCover(Account account) {
        // Only a missing cover URL triggers a People request.
        if (account.getCoverUrl() == null) {
            // toSingle(account) falls back to the unchanged account when no cover comes back, so a
            // missing cover does not fail the sign-in; errors from the request still do.
            return new PeopleCloudGateway()
                    .getCover(account)
                    .map(coverUrl -> {
                        account.setCoverUrl(coverUrl);
                        return account;
                    })
                    .toSingle(account);
        }
        return Single.just(account);
    }
}
