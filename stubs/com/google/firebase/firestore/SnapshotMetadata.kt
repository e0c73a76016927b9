// Stands in for Firebase Firestore's SnapshotMetadata (not served): says whether a snapshot was read from the cache.
package com.google.firebase.firestore

/**
 * No hasPendingWrites here, unlike Firestore's SnapshotMetadata.
 */
class SnapshotMetadata internal constructor(val isFromCache: Boolean) {
    override fun toString() = "SnapshotMetadata{isFromCache=$isFromCache}"
}
