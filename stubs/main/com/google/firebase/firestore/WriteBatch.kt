// Stands in for com.google.firebase.firestore.WriteBatch (firebase-firestore, not served on Maven
// Central): writes collected and applied together by commit().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun delete(documentRef: DocumentReference): WriteBatch =
        apply { writes += FirebaseFirestore.Write(documentRef.path, null, false) }

    fun commit(): Task<Void> = firestore.commit(writes.toList())
}
