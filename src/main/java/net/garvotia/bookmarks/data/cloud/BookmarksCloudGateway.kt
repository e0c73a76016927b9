/*
 * Passes an account's bookmark reads, writes, deletes and change listening to a FirestoreManager
 * that is created anew for every call. The single listener registration lives in the companion
 * object, so every gateway instance shares it. Adding a new listener replaces the previous one.
 */
package net.garvotia.bookmarks.data.cloud

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration

import net.garvotia.bookmarks.data.FirestoreManager
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.settings.data.model.Account

class BookmarksCloudGateway {

    suspend fun read(account: Account): BookmarksRecord {
        return FirestoreManager(account).readBookmarks()
    }

    fun read(account: Account, documentSnapshot: DocumentSnapshot): BookmarksRecord {
        return FirestoreManager(account).readBookmarks(documentSnapshot)
    }

    suspend fun write(account: Account, record: BookmarksRecord) {
        FirestoreManager(account).writeBookmarks(record)
    }

    suspend fun delete(account: Account) {
        FirestoreManager(account).deleteDocument()
    }

    /**
     * The earlier registration is removed before the new one is stored, so at most one snapshot
     * listener is tracked. Each incoming snapshot is turned into a BookmarksRecord by the snapshot
     * overload of read before the callback receives it.
     */
    suspend fun addBookmarksListener(account: Account, onBookmarksChanged: (BookmarksRecord) -> Unit) {
        val firestoreManager = FirestoreManager(account)

        // Remove previous listener
        bookmarksListener?.remove()

        // Create and store listener
        bookmarksListener = firestoreManager.addSnapshotListener { snapshot ->
            onBookmarksChanged(read(account, snapshot))
        }
    }

    fun removeBookmarksListener() {
        bookmarksListener?.remove()
    }

    companion object {
        /**
         * Kept in the companion object, so all instances see and replace the same registration.
         */
        private var bookmarksListener: ListenerRegistration? = null
    }
}
