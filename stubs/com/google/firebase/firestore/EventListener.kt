// Stands in for Firebase Firestore's EventListener (not served): the callback of addSnapshotListener.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
