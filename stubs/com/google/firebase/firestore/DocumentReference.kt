// Stand-in for Cloud Firestore's DocumentReference: writes one document of the local store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    val id: String
) {

    /**
     * Fails with NOT_FOUND when the document does not exist.
     */
    fun update(field: String, value: Any?): Task<Void> = firestore.write(collectionPath, id) { old ->
        if (old == null) throw IllegalStateException("NOT_FOUND: No document to update: $collectionPath/$id")
        old.deepCopy().apply {
            add(field, if (value is FieldValue) value.apply(firestore.gson, get(field)) else firestore.gson.toJsonTree(value))
        }
    }
}
