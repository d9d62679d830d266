// Stand-in for Cloud Firestore's CollectionReference: a collection of the local store.
package com.google.firebase.firestore

class CollectionReference internal constructor(firestore: FirebaseFirestore, collectionPath: String) :
    Query(firestore, collectionPath, emptyList()) {

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, collectionPath, documentPath)
}
