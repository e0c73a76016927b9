/*
 * Keeps one signed-in account's bookmarks and user token in a per-user Firestore document at
 * users/<uid>. Each suspend operation first signs in to Firebase Auth with the account's Google ID
 * token through connect. It then listens to, reads, merges into or deletes that document. Reads go
 * through getUserDocument, which tries the local cache before the server. Writes use merge, so
 * bookmark writes and token writes leave each other's fields in place, and the write time is
 * stored as a UTC string by the shared companion formatter.
 */
package net.garvotia.bookmarks.data

import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import java.security.MessageDigest
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.await
import net.garvotia.settings.data.model.Account

import okhttp3.internal.toHexString

import timber.log.Timber

/**
 * The account supplies the Google ID token used for sign-in and the email that is hashed into
 * userHash; that email must be non-null wherever toHashIdentifier runs.
 */
class FirestoreManager(
    private val account: Account,
) {

    companion object {
        /**
         * Shared across calls; SimpleDateFormat is not thread-safe, so every format or parse
         * call synchronizes on this instance. Times are stored in UTC without a zone
         * suffix, for example "2024-01-31T18:05:00".
         */
        private val dateTimeParser: DateFormat = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss",
            Locale.ENGLISH
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    /**
     * Add a listener that is triggered when the user bookmarks are updated on the server.
     * If the update comes from the local cache, it is ignored.
     *
     * @param onDataChanged the callback when bookmarks are updated
     */
    suspend fun addSnapshotListener(onDataChanged: (DocumentSnapshot) -> Unit): ListenerRegistration {
        Timber.i("addSnapshotListener")

        // Signing in first is what yields the uid that selects the document to listen to; a
        // sign-in failure propagates before any listener is registered.
        val user = connect()
        val db = Firebase.firestore
        return db.userDocument(user).addSnapshotListener { value, error ->
            if (error != null) {
                // The error is only logged, and the callback is not invoked for it.
                Timber.w(error, "Listen failed for user ${account.email} ${user.uid}.")
                return@addSnapshotListener
            }

            Timber.i("onSnapshotChanged")

            if (value == null || !value.exists()) {
                Timber.w("No data")
            } else {
                Timber.v("> Snapshot timestamp       : ${value.getTimestamp()}")
                Timber.v("> Snapshot from cache      : ${value.metadata.isFromCache}")
                Timber.v("> Snapshot metadata        : ${value.metadata}")
                // Only hash codes of the bookmarks and token are logged, not their contents.
                Timber.v("> Snapshot bookmarks       : ${value.bookmarks.hashCode().toHexString()}")
                Timber.v("> Snapshot userToken       : ${value.userToken.hashCode().toHexString()}")

                // Snapshots served from cache or raised by this client's own unconfirmed writes
                // are dropped, so the callback sees only server-confirmed state.
                if (!value.metadata.isFromCache && !value.metadata.hasPendingWrites()) {
                    onDataChanged(value)
                }
            }
        }
    }

    /**
     * Write the user bookmarks to the server
     *
     * @param bookmarks the bookmarks of the user
     */
    suspend fun writeBookmarks(bookmarks: BookmarksRecord) {
        Timber.i("writeBookmarks")

        val user = connect()
        // The snapshot is fetched mainly for its id, which the private writeBookmarks uses as the
        // document key.
        val document = getUserDocument(user)
        writeBookmarks(document, bookmarks)
    }

    private suspend fun writeBookmarks(
        document: DocumentSnapshot,
        bookmarks: BookmarksRecord,
    ) {
        Timber.d("writeBookmarks $document")

        val timestamp = Date()
        // An empty record becomes null, so the merge stores a null bookmarks field rather than an
        // empty object.
        val bookmarksToWrite = bookmarks.takeIf { !it.isEmpty() }

        Timber.v("> $bookmarksToWrite")

        // document.id is the uid here, because getUserDocument fetched users/<uid>.
        val userDoc = Firebase.firestore.userDocument(document.id)
        // The merge keeps userToken and userHash written by writeUserToken, while bookmarks and
        // timestamp are replaced.
        userDoc.set(
            hashMapOf(
                "bookmarks" to bookmarksToWrite,
                "timestamp" to synchronized(dateTimeParser) { dateTimeParser.format(timestamp) },
            ),
            SetOptions.merge()
        ).await()
    }

    /**
     * Read bookmarks stored on the server
     */
    suspend fun readBookmarks(): BookmarksRecord {
        Timber.i("readBookmarks")

        val user = connect()
        val document = getUserDocument(user)
        return readBookmarks(document)
    }

    /**
     * Read bookmarks from the given DocumentSnapshot
     *
     * @param documentSnapshot the document snapshot
     * @return the bookmark records
     */
    fun readBookmarks(documentSnapshot: DocumentSnapshot): BookmarksRecord {
        Timber.i("readBookmarks $documentSnapshot")

        val timestamp = documentSnapshot.getTimestamp()
        // A missing document or missing field gives an empty BookmarksRecord; the timestamp is
        // read only for logging.
        val bookmarksRecord = documentSnapshot.bookmarks ?: BookmarksRecord()

        Timber.v("> timestamp       : $timestamp")
        Timber.v("> bookmarksRecord : $bookmarksRecord")

        return bookmarksRecord
    }

    /**
     * Delete the whole document
     */
    suspend fun deleteDocument() {
        Timber.i("deleteDocument")

        val user = connect()
        // This removes every field, including userToken and userHash, not just the bookmarks.
        Firebase.firestore.userDocument(user).delete().await()
    }

    /**
     * Write the user token to the server.
     */
    suspend fun writeUserToken(userToken: String) {
        Timber.i("writeUserToken $userToken")

        val user = connect()
        // userHash is the SHA-1 hex of the account email. Merging keeps the bookmarks and
        // timestamp fields.
        Firebase.firestore.userDocument(user).set(mapOf(
            "userToken" to userToken,
            "userHash" to account.toHashIdentifier()
        ), SetOptions.merge()).await()
    }

    /**
     * Read the user token from the server
     */
    suspend fun readUserToken(): String? {
        Timber.i("readUserToken")

        val user = connect()
        val document = getUserDocument(user)
        val userToken = document.userToken

        Timber.v("> userToken       : $userToken")
        return userToken
    }

    /**
     * Connect to Firebase using the Google credentials
     *
     * @return the authenticated user
     */
    private suspend fun connect(): FirebaseUser {
        Timber.d("connect")
        // Only an ID token is passed, with no access token.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        Timber.v("> ${credential.zza()} ${account.email}")
        // A new sign-in happens on every public suspend call; any failure is logged and rethrown
        // unchanged.
        return try {
            Firebase.auth.signInWithCredential(credential).await()!!.user!!.also { user ->
                Timber.v("> ${user.uid}")
                Timber.v("> ${account.toHashIdentifier()}")
            }
        } catch (exception: Throwable) {
            Timber.w("> $exception")
            throw exception
        }
    }

    /**
     * Get the user document from the server or from cache if available.
     *
     * @param firebaseUser the authenticated user
     */
    private suspend fun getUserDocument(firebaseUser: FirebaseUser): DocumentSnapshot {
        Timber.v("getUserDocument")

        try {
            // A cached snapshot is used only if the document exists there; otherwise the server is
            // asked.
            getUserDocument(firebaseUser, Source.CACHE).takeIf { it.exists() }?.let { return it }
            return getUserDocument(firebaseUser, Source.SERVER)
        } catch (e: FirebaseFirestoreException) {
            Timber.w("${e.javaClass.simpleName} : [${e.code}] ${e.message}")
            // A cache read fails with UNAVAILABLE when the document is not cached, which is
            // expected and so not reported; other codes go to Crashlytics.
            if (FirebaseFirestoreException.Code.UNAVAILABLE != e.code) {
                CrashlyticsUtils.logException(e)
            }
        }
        // After any Firestore exception, including one from the server read above, a server read
        // is tried once more, and a second failure propagates to the caller.
        return getUserDocument(firebaseUser, Source.SERVER)
    }

    private suspend fun getUserDocument(
        firebaseUser: FirebaseUser,
        source: Source,
    ): DocumentSnapshot {
        Timber.v("getUserDocument $source")

        val firestore = Firebase.firestore
        // The awaited snapshot is asserted non-null; a missing document still yields a snapshot
        // whose exists() is false.
        return firestore.userDocument(firebaseUser).get(source).await()!!
    }

    private fun FirebaseFirestore.userDocument(uid: String): DocumentReference {
        return collection("users").document(uid)
    }

    private fun FirebaseFirestore.userDocument(firebaseUser: FirebaseUser) =
        userDocument(firebaseUser.uid)

    private val DocumentSnapshot.bookmarks: BookmarksRecord?
        get() = get("bookmarks", BookmarksRecord::class.java)

    private val DocumentSnapshot.userToken: String?
        get() = getString("userToken")

    private fun DocumentSnapshot.getTimestamp(): Date? {
        // A missing timestamp field gives null, while a string not matching the pattern makes
        // parse throw.
        return getString("timestamp")?.let { synchronized(dateTimeParser) { dateTimeParser.parse(it) } }
    }

    private fun Account.toHashIdentifier() = email!!.toSha1()

    private fun String.toSha1(): String {
        // Kotlin's toByteArray encodes the email as UTF-8 before hashing.
        val bytes = MessageDigest.getInstance("SHA-1").digest(this.toByteArray())
        // Each of the 20 digest bytes becomes two lowercase hex digits, giving a 40-character
        // string.
        return bytes.joinToString("") {
            "%02x".format(it)
        }
    }
}
