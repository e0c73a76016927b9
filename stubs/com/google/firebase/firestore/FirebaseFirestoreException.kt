// Stands in for Firebase Firestore's FirebaseFirestoreException (not served): a failure with its code (the in-memory store raises none).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only UNAVAILABLE here; Firestore's Code has many more values.
     */
    enum class Code { UNAVAILABLE }
}
