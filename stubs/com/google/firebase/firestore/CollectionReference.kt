// Stands in for Firebase Firestore's CollectionReference (not served): names a collection of the in-memory store.
package com.google.firebase.firestore

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}
