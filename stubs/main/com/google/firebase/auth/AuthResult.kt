// Stands in for com.google.firebase.auth.AuthResult (firebase-auth, not served on Maven Central):
// the answer to a sign-in.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
