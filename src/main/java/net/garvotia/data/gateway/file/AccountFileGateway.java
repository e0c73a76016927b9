/*
 * Stores the configured accounts as JSON in accounts.json under the app's private files directory,
 * using Gson. write replaces the whole file with the given collection. read parses it back into a
 * HashSet, so accounts that are equal under Account's equality collapse into one. Read failures
 * delete the file and yield an empty set.
 */
package net.garvotia.data.gateway.file;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.garvotia.data.model.Account;
import net.garvotia.utils.LogUtil;

import org.apache.commons.io.IOUtils;

/**
 * Persistence dans un fichier des comptes utilisateurs configurés.
 */
public class AccountFileGateway {
    private final static String TAG = LogUtil.makeLogTag(AccountFileGateway.class);

    private final File mAccountsFile;

    public AccountFileGateway(Context context) {
        // Ouverture du fichier json pour enregistrer la liste des comptes
        mAccountsFile = new File(context.getFilesDir(), "accounts.json");
        // An empty file is created up front; if that fails, it is only logged.
        if (!mAccountsFile.exists()) {
            try {
                mAccountsFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Enregistre la liste des comptes
     *
     * @param accounts Les comptes
     */
    public void write(Collection<Account> accounts) {
        FileWriter writer = null;
        try {
            // FileWriter truncates the file, so each write replaces all previous accounts.
            writer = new FileWriter(mAccountsFile);
            new Gson().toJson(accounts, writer);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Récupère la liste des comptes
     */
    public Set<Account> read() {
        FileReader reader = null;
        Set<Account> accounts = null;
        try {
            reader = new FileReader(mAccountsFile);
            // For an empty file Gson returns null here, which is handled below.
            accounts = new Gson().fromJson(reader, new TypeToken<HashSet<Account>>() {
            }.getType());
        } catch (Exception e) {
            // On a read or parse failure the file is removed; the next read then fails to open it
            // and also returns an empty set.
            mAccountsFile.delete();
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        // Callers never receive null, only an empty set.
        if (accounts == null) {
            accounts = new HashSet<>();
        }

        return accounts;
    }
}
