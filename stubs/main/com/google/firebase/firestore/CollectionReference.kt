// Stands in for com.google.firebase.firestore.CollectionReference (firebase-firestore, not served on
// Maven Central).
package com.google.firebase.firestore

/**
 * Lacks Firestore's no-argument document(), which picks a random id.
 */
class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path, null) {
    init {
        require(path.split('/').let { segments -> segments.size % 2 == 1 && segments.all { it.isNotEmpty() } }) {
            "Invalid collection reference. Collection references must have an odd number of segments, but $path has ${path.split('/').size}"
        }
    }

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}
