// Stands in for Firebase Firestore's FirebaseFirestore (not served): one in-memory document store per process, shared by all instances.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonElement

class FirebaseFirestore internal constructor() {

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, JsonElement>? = synchronized(documents) { documents[path] }

    /**
     * Replaces the fields of a document by what [update] makes of them (null: no document), and
     * sends the new snapshot to its listeners.
     */
    internal fun write(path: String, update: (Map<String, JsonElement>?) -> Map<String, JsonElement>?) {
        synchronized(documents) {
            val fields = update(documents[path])
            if (fields == null) documents.remove(path) else documents[path] = fields
            val snapshot = DocumentSnapshot(path, fields, SnapshotMetadata(isFromCache = false))
            listeners[path]?.forEach { it.post(snapshot) }
        }
    }

    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = Registration(listener)
        synchronized(documents) {
            listeners.getOrPut(path) { mutableListOf() }.add(registration)
            registration.post(DocumentSnapshot(path, documents[path], SnapshotMetadata(isFromCache = false)))
        }
        return ListenerRegistration {
            registration.active = false
            synchronized(documents) { listeners[path]?.remove(registration) }
        }
    }

    /** Listeners are called on the main thread, and not after their removal. */
    private class Registration(val listener: EventListener<DocumentSnapshot>) {
        @Volatile var active = true

        fun post(snapshot: DocumentSnapshot) {
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(snapshot, null) }
        }
    }

    internal companion object {
        val instance = FirebaseFirestore()
        /** Field values are kept as JSON trees, so stored documents don't share objects with callers. */
        val gson = Gson()
        private val documents = HashMap<String, Map<String, JsonElement>>()
        private val listeners = HashMap<String, MutableList<Registration>>()
    }
}
