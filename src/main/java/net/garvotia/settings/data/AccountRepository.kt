/*
 * Keeps the signed-in accounts in a local file and passes sign-in, sign-out and revoke calls to a
 * cloud gateway. Each file read, and each load-change-write sequence, runs inside a lock on the
 * class object, so repository instances in one process can't interleave a load with another's
 * write. Adding an account makes it primary. Deleting the primary account promotes another one.
 * primaryAccount falls back to Account.default when no account is marked.
 */
package net.garvotia.settings.data

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import net.garvotia.settings.data.cloud.AccountCloudGateway
import net.garvotia.settings.data.file.AccountFileGateway
import net.garvotia.settings.data.model.Account
import timber.log.Timber

class AccountRepository(context: Context) {

    private val accountFileGateway = AccountFileGateway(context)
    private val accountCloudGateway = AccountCloudGateway(context)

    fun getSignInIntent(): Intent {
        Timber.i("getSignInIntent")
        return accountCloudGateway.signInIntent
    }

    fun signIn(): Task<GoogleSignInAccount> {
        Timber.i("signIn")
        return accountCloudGateway.signIn()
    }

    fun signIn(email: String?): Task<GoogleSignInAccount> {
        Timber.i("signIn $email")
        return accountCloudGateway.signIn(email)
    }

    fun signOut(): Task<*> {
        Timber.i("signOut")
        return accountCloudGateway.signOut()
    }

    fun revokeAccess(account: Account): Task<*> {
        Timber.i("revokeAccess ${account.email}")
        return accountCloudGateway.revokeAccess(account)
    }

    fun getAccounts(): Collection<Account> {
        Timber.i("getAccounts")
        // Taking the same lock as the writers means a read never sees a half-written file from
        // this process.
        synchronized(AccountRepository::class.java) {
            return loadAccounts()
        }
    }

    private fun loadAccounts(): Collection<Account> {
        return accountFileGateway.read()
                .also { Timber.v("loadAccounts ${it.map(Account::email)}") }
    }

    fun addPrimaryAccount(account: Account): Account {
        synchronized(AccountRepository::class.java) {
            Timber.d("addPrimaryAccount ${account.email}")
            // contains and remove use Account equality, so an equal stored instance is replaced by
            // the one passed in. The primary flag is then reset on every account by email, so only
            // accounts with this email stay primary.
            val accounts = loadAccounts().toMutableSet()
            accounts.apply {
                if (contains(account)) {
                    remove(account)
                }
                add(account)
                forEach { it.isPrimary = it.email == account.email }
            }
            accountFileGateway.write(accounts)
            return account
        }
    }

    fun deleteAccount(email: String?): Account? {
        synchronized(AccountRepository::class.java) {
            val accounts = loadAccounts().toMutableSet()

            var deleted: Account? = null
            var deletedWasPrimary = false

            // Iterates over a copy, because removing from the set being iterated would throw
            // ConcurrentModificationException. Every account with a matching email is removed, and
            // deleted holds the last one found.
            accounts.toMutableSet().forEach {
                if (it.email == email) {
                    accounts.remove(it)
                    deleted = it
                    deletedWasPrimary = it.isPrimary
                }
            }

            // If the primary account was removed, the first remaining account in set order becomes
            // primary. If none remain, the empty set is still written.
            if (deletedWasPrimary && accounts.isNotEmpty()) {
                accounts.first().isPrimary = true
            }

            accountFileGateway.write(accounts)
            Timber.d("deleteAccount : $email (${accounts.map(Account::email)})")

            return deleted
        }
    }

    /**
     * Reads the file on every access, so the value reflects the latest write rather than a cached
     * copy.
     */
    val primaryAccount: Account
        get() {
            synchronized(AccountRepository::class.java) {
                val primary = loadAccounts()
                        .firstOrNull { it.isPrimary }
                        ?: Account.default

                Timber.d("getPrimaryAccount : ${primary.email}")

                return primary
            }
        }

    /**
     * A null or unknown email clears the flag on every account, after which primaryAccount returns
     * Account.default.
     */
    fun setPrimaryAccount(email: String?) {
        synchronized(AccountRepository::class.java) {
            val accounts = loadAccounts()
            accounts.forEach {
                it.isPrimary = email == it.email
            }
            accountFileGateway.write(accounts)
            Timber.d("setPrimaryAccount : $email (${accounts.map(Account::email)})")
        }
    }
}
