// Stands in for com.google.firebase.auth.GetTokenResult (firebase-auth, not served on Maven
// Central): the answer to FirebaseUser.getIdToken.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
