// Stands in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore, not served on
// Maven Central): the documents a query found.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
