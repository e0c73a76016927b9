// Stands in for Firebase Firestore's Source (not served): where DocumentReference.get reads from.
package com.google.firebase.firestore

/**
 * No DEFAULT here, unlike Firestore's Source, which has it.
 */
enum class Source { SERVER, CACHE }
