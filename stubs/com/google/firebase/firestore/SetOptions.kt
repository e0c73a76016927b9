// Stands in for Firebase Firestore's SetOptions (not served): asks DocumentReference.set to merge.
package com.google.firebase.firestore

/**
 * Only merge() here; Firestore's SetOptions also offers mergeFields.
 */
class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}
