// Stands in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served on Maven Central):
// a local sign-in service. A Google credential signs in the account its ID token names (uid from
// the token's "sub" claim, e-mail from "email", display name from "name"); the accounts live in
// this JVM only.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Uids of the accounts that exist; FirebaseUser.delete removes one. */
    internal val accounts: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = runCatching { userOf(credential) }.getOrElse { return Tasks.forException(it as Exception) }
        accounts += user.uid
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    internal fun signedOut(uid: String) {
        if (currentUser?.uid == uid) currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Host only (tests): forgets every account and signs out; the state is static in the JVM. */
        fun resetForTests() {
            instance.currentUser = null
            instance.accounts.clear()
        }

        /** Reads the account a Google ID token (header.payload.signature, base64url JSON claims) names. */
        internal fun userOf(credential: AuthCredential): FirebaseUser {
            val token = credential.idToken
            require(credential.provider == GoogleAuthProvider.PROVIDER_ID && token != null) {
                "The supplied auth credential is malformed or has expired."
            }
            val claims = runCatching {
                val payload = token.split('.')[1]
                JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8))
            }.getOrElse { throw IllegalArgumentException("The supplied auth credential is malformed or has expired.") }
            val uid = claims.optString("sub")
            require(uid.isNotEmpty()) { "The supplied auth credential is malformed or has expired." }
            return FirebaseUser(
                uid = uid,
                email = claims.optString("email").ifEmpty { null },
                displayName = claims.optString("name").ifEmpty { null },
            )
        }
    }
}
