/*
 * Keeps the account collection as a JSON file in the app's private files directory. The
 * constructor makes sure the file exists. write replaces the whole file with the serialized
 * collection, and read parses it back into a set. Failures are logged and reported to crash
 * reporting rather than thrown.
 */
package net.garvotia.settings.data.file

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import net.garvotia.settings.data.model.Account
import timber.log.Timber

class AccountFileGateway(context: Context) {

    private val accountsFile: File

    /**
     * If creating the file fails, the error is only logged, and read then finds no file and
     * returns an empty set.
     */
    init {
        accountsFile = File(context.filesDir, ACCOUNTS_FILE)
        if (!accountsFile.exists()) {
            try {
                accountsFile.createNewFile()
            } catch (e: IOException) {
                Timber.e(e, "AccountFileGateway " + e.message)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    fun write(accounts: Collection<Account>) {
        // Accounts hold id tokens, so only their count is logged
        Timber.v("write\t%d accounts", accounts.size)
        try {
            // FileWriter opens without append, so each write truncates the file and leaves only
            // the given accounts.
            FileWriter(accountsFile).use { writer ->
                val gson = Gson()
                gson.toJson(accounts, writer)
            }
        } catch (e: Exception) {
            Timber.e(e, "write " + e.message)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun read(): Collection<Account> {
        try {
            if (!accountsFile.exists()) {
                return emptySet()
            }
            FileReader(accountsFile).use { reader ->
                val gson = Gson()
                // Reading into a HashSet drops entries that Account.equals treats as equal,
                // meaning those with the same email.
                val listType = object : TypeToken<HashSet<Account>>() {}.type
                // Gson returns null for an empty file, such as the one the constructor creates,
                // and that becomes an empty set.
                return gson.fromJson(reader, listType) ?: emptySet()
            }
        } catch (e: Exception) {
            Timber.e(e, "read " + e.message)
            FirebaseCrashlytics.getInstance().recordException(e)
            // Any read or parse failure deletes the file, so later reads start from empty instead
            // of failing again.
            accountsFile.delete()
            return emptySet()
        }

    }

    companion object {

        const val ACCOUNTS_FILE = "accounts.json"
    }
}
