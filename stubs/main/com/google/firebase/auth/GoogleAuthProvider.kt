// Stands in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth, not served on Maven
// Central): wraps a Google ID token as a Firebase credential.
package com.google.firebase.auth

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, idToken)
}
