// Stands in for com.google.firebase.Firebase (firebase-common, not served on Maven Central): the
// entry object that the Kotlin extensions such as Firebase.firestore hang on.
package com.google.firebase

object Firebase
