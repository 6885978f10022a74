// Stands in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served on Maven Central):
// the signed-in Google account of the local sign-in service in FirebaseAuth.kt.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
) {
    val isAnonymous: Boolean get() = false

    /**
     * A JWT-shaped token (header.payload.signature, unsigned) whose claims name this user: sub and
     * user_id (the uid), email, name. The same user always gets the same token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (!exists()) return Tasks.forException(missing())
        val claims = JSONObject()
            .put("iss", "https://securetoken.google.com/moodmusic")
            .put("sub", uid)
            .put("user_id", uid)
            .put("firebase", JSONObject().put("sign_in_provider", GoogleAuthProvider.PROVIDER_ID))
        email?.let { claims.put("email", it) }
        displayName?.let { claims.put("name", it) }
        val token = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), claims, null).joinToString(".") {
            Base64.encodeToString((it?.toString() ?: "").toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
        return Tasks.forResult(GetTokenResult(token))
    }

    /** Succeeds only for a credential of this same account. */
    fun reauthenticate(credential: AuthCredential): Task<Void> {
        if (!exists()) return Tasks.forException(missing())
        val other = runCatching { FirebaseAuth.userOf(credential) }.getOrElse { return Tasks.forException(it as Exception) }
        if (other.uid != uid) {
            return Tasks.forException(IllegalArgumentException("The supplied credentials do not correspond to the previously signed in user."))
        }
        return Tasks.forResult(null)
    }

    /** Removes the account and signs it out. */
    fun delete(): Task<Void> {
        val auth = FirebaseAuth.getInstance()
        if (!auth.accounts.remove(uid)) return Tasks.forException(missing())
        auth.signedOut(uid)
        return Tasks.forResult(null)
    }

    private fun exists() = uid in FirebaseAuth.getInstance().accounts

    private fun missing() = IllegalStateException(
        "There is no user record corresponding to this identifier. The user may have been deleted."
    )
}
