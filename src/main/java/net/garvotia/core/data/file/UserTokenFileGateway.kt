package net.garvotia.core.data.file

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import net.garvotia.bookmarks.data.file.LegacyBookmarksFileGateway
import net.garvotia.core.domain.toBase64
import net.garvotia.settings.data.model.Account

import timber.log.Timber

class UserTokenFileGateway {

    data class Token(val token: String)

    private val legacyBookmarksFileGateway = LegacyBookmarksFileGateway()

    /**
     * Récupérer le userToken pour un [Account].
     *
     * @param account L'[Account] pour lequel récupérer le token.
     * @return Le userToken ou null si aucun userToken n'a été trouvé.
     */
    fun read(context: Context, account: Account): String? {
        Timber.v("read ${account.email} (${getTokenFile(context, account)}")

        var userToken: String? = null

        // Format JSON
        val tokenFile = getTokenFile(context, account)
        /**
         * An empty JSON file makes fromJson return null, so the result is null even though the
         * file exists.
         */
        if (tokenFile.exists()) {
            InputStreamReader(FileInputStream(tokenFile)).use {
                userToken = Gson().fromJson(it, Token::class.java)?.token
            }
        } else {
            // Reprendre le token de l'ancien stockage
            val legacyToken = legacyBookmarksFileGateway.readUserToken(context, account)
            if (legacyToken != null) {
                // Migrating writes the JSON file, so later reads take the first branch and never
                // consult the legacy storage again.
                write(context, account, legacyToken)
                userToken = legacyToken
            }
        }

        return userToken
    }

    /**
     * Enregistrer le userToken pour un [Account].
     *
     * @param account L'[Account] pour lequel enregistrer le token.
     * @param userToken L'userToken à enregistrer.
     */
    fun write(context: Context, account: Account, userToken: String) {
        Timber.v("write ${account.email} (${getTokenFile(context, account)}")
        val tokenFile = getTokenFile(context, account)
        // The existing file is rotated before it is overwritten, so the previous token stays
        // recoverable as token.json.1.
        backupBookmarksFile(tokenFile)

        val token = Token(userToken)
        OutputStreamWriter(FileOutputStream(tokenFile)).use {
            GsonBuilder().setPrettyPrinting().create().toJson(token, it)
        }
    }

    /**
     * Créer des sauvegardes du fichier de token.
     * Des copies seront créées avec un numéro incrémenté. (.1, .2, .3...)
     * Le nombre de sauvegardes est limité par [MAX_BACKUPS].
     *
     * @param file Le fichier à sauvegarder.
     */
    private fun backupBookmarksFile(file: File) {
        if (!file.exists()) return
        Timber.v("backupBookmarksFile : '$file'")

        val parentFile = file.parentFile!!
        // Only single-digit suffixes match, so the sort below is in numeric order. Ordering stays
        // correct because rotation never produces a suffix above 9.
        val regex = "token\\.json\\.[0-9]".toRegex()
        val files = parentFile.listFiles { _, name -> name.matches(regex) }!!

        // Supprimer les sauvegardes excédentaires
        files.sort()
        // Walking from the highest suffix down frees each target before it is needed. For example,
        // .2 becomes .3 before .1 becomes .2. Indexes 8 and above are deleted, so at most .2
        // through .9 survive the renames.
        for (i in files.size - 1 downTo 0) {
            val oldFile = files[i]
            if (i >= MAX_BACKUPS) {
                oldFile.delete()
                Timber.v("\t\tDeleting $oldFile")
            } else {
                // Renommer les fichiers en les incrémentant
                val newFile = File(file.parent, "${file.name}.${i + 2}")

                // Supprimer la cible du renommage si elle existe déjà.
                newFile.delete()

                oldFile.renameTo(newFile)
                Timber.v("\t\tRenaming ${oldFile.name} → ${newFile.name}")
            }
        }

        try {
            // Copier le fichier courant
            val backupFile = File(file.parent, "${file.name}.1")
            Timber.v("> $backupFile")
            // copyTo fails if the target exists. The rotation above has already moved any previous
            // .1 away.
            file.copyTo(backupFile)
        } catch (e: IOException) {
            // A failed copy is only reported, and the new token is still written afterwards.
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    companion object {
        private const val MAX_BACKUPS = 8

        private fun getUserDir(context: Context, account: Account): File {
            // The folder name is the Base64 of the email, so a missing email throws here.
            return File(File(context.filesDir, "users"), account.email!!.toBase64()).also {
                it.mkdirs()
            }
        }

        private fun getTokenFile(context: Context, account: Account): File {
            return File(getUserDir(context, account).also { it.mkdirs() }, "token.json")
        }
    }
}
