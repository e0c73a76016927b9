// Stands in for Firebase Firestore's DocumentSnapshot (not served): the fields of one document at one moment.
package com.google.firebase.firestore

import com.google.gson.JsonElement

class DocumentSnapshot internal constructor(
    private val path: String,
    private val fields: Map<String, JsonElement>?,
    val metadata: SnapshotMetadata,
) {
    val id: String get() = path.substringAfterLast('/')

    fun exists() = fields != null

    /** A missing or null field gives null. */
    fun <T> get(field: String, valueType: Class<T>): T? =
        fields?.get(field)?.let { FirebaseFirestore.gson.fromJson(it, valueType) }

    /**
     * Numbers and booleans give text; Firestore throws.
     */
    fun getString(field: String): String? = get(field, String::class.java)

    override fun toString() = "DocumentSnapshot{path=$path, exists=${exists()}, metadata=$metadata, fields=$fields}"
}
