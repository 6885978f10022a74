// Stands in for com.google.firebase.auth.AuthCredential (firebase-auth, not served on Maven
// Central): the credential handed to signInWithCredential and reauthenticate.
package com.google.firebase.auth

class AuthCredential internal constructor(
    val provider: String,
    internal val idToken: String?,
)
