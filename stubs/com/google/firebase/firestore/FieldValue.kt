// Stand-in for Cloud Firestore's FieldValue: the arrayUnion sentinel for DocumentReference.update.
package com.google.firebase.firestore

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement

abstract class FieldValue internal constructor() {

    /**
     * Returns the new field value given the stored one (null when the field is absent).
     */
    internal abstract fun apply(gson: Gson, old: JsonElement?): JsonElement

    private class ArrayUnion(val elements: List<Any>) : FieldValue() {
        // Appends each element not already present; a field that is not an array is replaced.
        override fun apply(gson: Gson, old: JsonElement?): JsonElement {
            val array = if (old != null && old.isJsonArray) old.asJsonArray.deepCopy() else JsonArray()
            elements.map { gson.toJsonTree(it) }.forEach { if (!array.contains(it)) array.add(it) }
            return array
        }
    }

    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.toList())
    }
}
