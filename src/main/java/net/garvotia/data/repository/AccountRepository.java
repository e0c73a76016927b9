/*
 * Keeps the app's account list in a file through AccountFileGateway and hands Google sign-in and
 * sign-out to AccountCloudGateway. Every read-modify-write of the list locks on the class object,
 * so all instances share one lock. Each change reloads the whole collection, edits it in memory
 * and writes the whole collection back. Adding or selecting an account sets the primary flag on
 * entries with that email and clears it on the rest, and deleting the primary promotes the first
 * remaining entry. Sign-in calls return Play services Tasks, while account reads use RxJava
 * Singles.
 */
package net.garvotia.data.repository;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.Iterator;

import net.garvotia.data.gateway.cloud.AccountCloudGateway;
import net.garvotia.data.gateway.file.AccountFileGateway;
import net.garvotia.data.model.Account;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;

public class AccountRepository {

    private static final String TAG = LogUtil.makeLogTag(AccountRepository.class);

    private final AccountFileGateway mAccountFileGateway;
    private final AccountCloudGateway mAccountCloudGateway;

    public AccountRepository(final Context context) {
        mAccountFileGateway = new AccountFileGateway(context);
        mAccountCloudGateway = new AccountCloudGateway(context);
    }

    public Intent getSignInIntent() {
        return mAccountCloudGateway.getSignInIntent();
    }

    public Task<GoogleSignInAccount> signIn() {
        return mAccountCloudGateway.signIn();
    }

    public Task<GoogleSignInAccount> signIn(final String email) {
        return mAccountCloudGateway.signIn(email);
    }

    public Task<?> signOut() {
        return mAccountCloudGateway.signOut();
    }

    /**
     * The file is read on the io scheduler, and the lock is held only for the read itself.
     */
    public Single<Collection<Account>> getAccounts() {
        return Single.fromCallable(() -> {
            synchronized (AccountRepository.class) {
                return loadAccounts();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Runs on the caller's thread and reads the file even when the email is null or empty, which
     * yields an empty Optional; the first entry with an equal email wins.
     */
    public Optional<Account> getAccountSync(final String email) {
        synchronized (AccountRepository.class) {
            final Collection<Account> accounts = loadAccounts();
            if (TextUtils.isEmpty(email)) {
                return new Optional<>(null);
            }
            for (final Account account : accounts) {
                if (email.equals(account.getEmail())) {
                    return new Optional<>(account);
                }
            }
            return new Optional<>(null);
        }
    }

    private Collection<Account> loadAccounts() {
        return mAccountFileGateway.read();
    }

    /**
     * No scheduler is applied, so the file work runs on whatever thread subscribes.
     */
    public Single<Account> addPrimaryAccount(final Account account) {
        return Single.fromCallable(() -> addPrimaryAccountSync(account));
    }

    private Account addPrimaryAccountSync(final Account account) {
        synchronized (AccountRepository.class) {
            final Collection<Account> accounts = loadAccounts();
            // Removing an equal entry before adding stores the passed instance, so its current
            // field values are the ones written.
            if (accounts.contains(account)) {
                accounts.remove(account);
            }
            accounts.add(account);
            for (final Account loopAccount : accounts) {
                // The primary flag is chosen by email, not by equals: with a@x and b@x stored,
                // adding b@x leaves a@x false and b@x true.
                loopAccount.setPrimary(loopAccount.getEmail().equals(account.getEmail()));
            }
            mAccountFileGateway.write(accounts);
        }
        return account;
    }

    /**
     * Synchronous, and every entry with this email is removed; it returns the last one removed, or
     * null when none matched, and the file is rewritten either way.
     */
    public Account deleteAccount(final String email) {
        synchronized (AccountRepository.class) {
            final Collection<Account> accounts = loadAccounts();
            Account accountDeleted = null;
            boolean accountDeletedWasPrimary = false;
            final Iterator<Account> iterator = accounts.iterator();
            while (iterator.hasNext()) {
                final Account account = iterator.next();
                if (account.getEmail().equals(email)) {
                    iterator.remove();
                    accountDeletedWasPrimary = account.isPrimary();
                    accountDeleted = account;
                }
            }
            // Keeps a primary after deletion: deleting primary a from [a, b, c] flags b, the first
            // in iteration order.
            if (accountDeletedWasPrimary && !accounts.isEmpty()) {
                accounts.iterator().next().setPrimary(true);
            }
            mAccountFileGateway.write(accounts);
            return accountDeleted;
        }
    }

    /**
     * Falls back to Account.getDefault() when the file yields null or no entry is flagged; no
     * scheduler is applied.
     */
    public Single<Account> getPrimaryAccount() {
        return Single.fromCallable(() -> {
            synchronized (AccountRepository.class) {
                Account primary = null;
                final Collection<Account> accounts = loadAccounts();
                if (accounts != null) {
                    for (final Account account : accounts) {
                        if (account.isPrimary()) {
                            primary = account;
                            break;
                        }
                    }
                }
                if (primary == null) {
                    primary = Account.getDefault();
                }
                return primary;
            }
        });
    }

    public void setPrimaryAccount(final Account primary) {
        setPrimaryAccount(primary.getEmail());
    }

    /**
     * An email that matches nothing clears the flag on every account.
     */
    public void setPrimaryAccount(final String email) {
        synchronized (AccountRepository.class) {
            final Collection<Account> accounts = loadAccounts();
            for (final Account account : accounts) {
                account.setPrimary(account.getEmail().equals(email));
            }
            mAccountFileGateway.write(accounts);
        }
    }

}
