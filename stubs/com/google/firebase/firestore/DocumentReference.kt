// Stands in for Firebase Firestore's DocumentReference (not served): reads, merges, deletes and listens to one document of the in-memory store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    /** Every source reads the same store; a CACHE read is marked as coming from the cache. */
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(
        DocumentSnapshot(path, firestore.read(path), SnapshotMetadata(isFromCache = source == Source.CACHE))
    )

    /** SetOptions.merge() is the only option: the given fields replace theirs, the others stay. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        // Nested maps replace stored ones whole; Firestore merges them key by key.
        val values = data.mapValues { (_, value) -> FirebaseFirestore.gson.toJsonTree(value) }
        firestore.write(path) { fields -> fields.orEmpty() + values }
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        firestore.write(path) { null }
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen(path, listener)
}
