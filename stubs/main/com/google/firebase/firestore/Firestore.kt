// Stands in for the Kotlin extension Firebase.firestore of com.google.firebase.firestore
// (firebase-firestore, not served on Maven Central).
package com.google.firebase.firestore

import com.google.firebase.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
