// Stand-in for Cloud Firestore's QueryDocumentSnapshot: one document, mapped onto a class with Gson.
package com.google.firebase.firestore

import com.google.gson.Gson
import com.google.gson.JsonObject

class QueryDocumentSnapshot internal constructor(private val gson: Gson, private val fields: JsonObject) {

    /**
     * Gson fills the class's fields by name from the document's fields.
     */
    fun <T> toObject(valueType: Class<T>): T = gson.fromJson(fields, valueType)
}
