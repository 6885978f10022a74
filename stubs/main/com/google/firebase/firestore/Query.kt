// Stands in for com.google.firebase.firestore.Query (firebase-firestore, not served on Maven
// Central): the documents of one collection, ordered by id, optionally limited.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val limit: Long?,
) {
    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(firestore, collectionPath, limit)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(
        QuerySnapshot(firestore.list(collectionPath, limit).map { (path, fields) ->
            DocumentSnapshot(DocumentReference(firestore, path), fields)
        })
    )
}
