// Stand-in for Cloud Firestore's Query: equality filters over one collection of the local store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Filters compare top-level fields only, whereas Firestore reads a dotted name as a nested path.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, JsonElement>>
) {

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to firestore.gson.toJsonTree(value)))

    fun get(source: Source): Task<QuerySnapshot> = firestore.query(this, source)

    internal fun matches(document: JsonObject): Boolean = filters.all { (field, value) -> document.get(field) == value }
}
