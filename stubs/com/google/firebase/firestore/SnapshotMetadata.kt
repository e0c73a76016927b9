// Stands in for Firebase Firestore's SnapshotMetadata (not served): says whether a snapshot was read from the cache.
package com.google.firebase.firestore

/**
 * hasPendingWrites is always false here, whereas Firestore's returns true while local writes await
 * the backend.
 */
class SnapshotMetadata internal constructor(val isFromCache: Boolean) {
    /** Writes reach the in-memory store at once, so no snapshot of it holds a pending write. */
    fun hasPendingWrites() = false

    override fun toString() = "SnapshotMetadata{isFromCache=$isFromCache}"
}
