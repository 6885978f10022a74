// Stands in for com.google.firebase.firestore.SetOptions (firebase-firestore, not served on Maven
// Central).
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
