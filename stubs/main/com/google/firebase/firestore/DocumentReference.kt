// Stands in for com.google.firebase.firestore.DocumentReference (firebase-firestore, not served on
// Maven Central).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Unlike Firestore, get() reads the in-memory store at once and returns an already completed Task,
 * with no asynchronous server or cache fetch.
 */
class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    init {
        require(path.split('/').let { segments -> segments.size % 2 == 0 && segments.all { it.isNotEmpty() } }) {
            "Invalid document reference. Document references must have an even number of segments, but $path has ${path.split('/').size}"
        }
    }

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Write(path, data, false)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.commit(listOf(FirebaseFirestore.Write(path, data, options.merge)))

    /** Deletes the document; its subcollections stay. */
    fun delete(): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Write(path, null, false)))
}
