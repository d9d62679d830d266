/*
 * Reads and writes the app's Firestore data through callbacks rather than return values. sync()
 * asks the server for the nomenclatures and techniques collections. getTechnique, getNomenclature
 * and getVideo read with Source.CACHE, so they only see what Firestore already holds locally.
 * sendEmail and sendFeedback append to an array inside one fixed document per collection, and
 * every callback fires later from the Task listeners.
 */
package com.miderix.thebrowapp.data.model

import android.util.Log
import com.miderix.thebrowapp.data.model.recreation.Nomenclature
import com.miderix.thebrowapp.data.model.recreation.Technique
import com.miderix.thebrowapp.data.model.recreation.Video
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class Repository {
    /**
     * The Firestore instance is created on first use, so constructing a Repository touches no
     * Firebase state.
     */
    private val db: FirebaseFirestore by lazy { Firebase.firestore }

    /**
     * The success listener ignores the snapshot, so this read matters only for what Firestore
     * keeps locally from the response; failures are just logged.
     */
    private fun fetchFromServer(collectionPath: String) {
        db.collection(collectionPath)
            .get(Source.SERVER)
            .addOnSuccessListener {
            }.addOnFailureListener { exception ->
                Log.i(TAG, "Error getting documents.", exception)
            }
    }

    fun getTechnique(id: String, onTechnique: (Technique) -> Unit, onFailure: () -> Unit) {
        // Matches the stored id field, not the document ID, and takes the first hit if several
        // documents share it; an empty cache ends in onFailure.
        db.collection(TECHNIQUES)
            .whereEqualTo("id", id)
            .get(Source.CACHE)
            .addOnSuccessListener { documents ->
                if (documents.isEmpty) {
                    onFailure()
                } else {
                    val technique = documents.first().toObject(Technique::class.java)
                    onTechnique(technique)
                }
            }
            .addOnFailureListener { exception ->
                Log.i(TAG, "Error getting documents.", exception)
                onFailure()
            }
    }

    fun sendEmail(emailAddress: String, onSent: () -> Unit, onFailure: () -> Unit) {
        // arrayUnion adds the address only if it is absent, so a repeated address leaves the array
        // unchanged yet still calls onSent.
        db.collection(EMAILS).document("Yme9QcAnoxdZnzFjnxih")
            .update("emails", FieldValue.arrayUnion(emailAddress))
            .addOnSuccessListener { onSent() }
            .addOnFailureListener { onFailure() }
    }

    fun sendFeedback(rating: Int?, feedbackTxt: String?, onSent: (Boolean) -> Unit) {
        val feedbackMap: MutableMap<String, Any> = mutableMapOf()
        // Only a positive rating and non-empty text are kept, so rating 0 with empty text sends an
        // empty map.
        if (rating != null && rating > 0) {
            feedbackMap["rating"] = rating
        }
        if (feedbackTxt != null && feedbackTxt.isNotEmpty()) {
            feedbackMap["message"] = feedbackTxt
        }

        // arrayUnion compares whole maps, so feedback equal to an existing entry, such as rating 5
        // with no message, is not stored again though onSent(true) fires.
        db.collection(FEEDBACK).document("BexEkMMM0OKGYrMciVhZ")
            .update("feedback", FieldValue.arrayUnion(feedbackMap))
            .addOnSuccessListener {
                onSent(true)
            }
            .addOnFailureListener {
                onSent(false)
            }
    }

    fun getNomenclature(onNomenclature: (Nomenclature) -> Unit, onFailure: () -> Unit) {
        db.collection(NOMENCLATURES)
            .get(Source.CACHE)
            .addOnSuccessListener { documents ->
                if (documents.isEmpty) {
                    onFailure()
                } else {
                    val nomenclature = documents.first().toObject(Nomenclature::class.java)
                    onNomenclature(nomenclature)
                }
            }
            .addOnFailureListener { exception ->
                Log.i(TAG, "Error getting documents.", exception)
                onFailure()
            }
    }

    fun getVideo(videoId: Int, language: String, onVideo: (Video) -> Unit, onFailure: () -> Unit) {
        db.collection(NOMENCLATURES)
            .get(Source.CACHE)
            .addOnSuccessListener { documents ->
                if (documents.isEmpty) {
                    onFailure()
                } else {
                    val nomenclature = documents.first().toObject(Nomenclature::class.java)
                    // Both id and lng must match; for example, id 3 with "en" skips an id-3 entry
                    // whose lng is "fr", ending in onFailure.
                    val video = nomenclature.videos.firstOrNull { it.id == videoId && language == it.lng }
                    if (video != null) {
                        onVideo(video)
                    } else {
                        onFailure()
                    }
                }
            }
            .addOnFailureListener { exception ->
                Log.i(TAG, "Error getting documents.", exception)
                onFailure()
            }
    }

    /**
     * Returns before either fetch finishes, so cache reads made right after may still come back
     * empty.
     */
    fun sync() {
        fetchFromServer(NOMENCLATURES)
        fetchFromServer(TECHNIQUES)
    }

    companion object {
        val TAG: String = Repository::class.java.simpleName

        const val TECHNIQUES = "techniques"
        const val NOMENCLATURES = "nomenclatures"
        const val EMAILS = "emails"
        const val FEEDBACK = "feedback"
    }

}
