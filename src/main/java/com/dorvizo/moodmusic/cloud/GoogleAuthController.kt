/*
 * Signs the user in to Firebase Auth with a Google ID token that Credential Manager obtains from
 * the account chooser. The same token step, googleIdToken, serves both the first sign-in and
 * reauthentication of the current user. Sign-out ends the Firebase session at once and clears the
 * stored credential state later in a coroutine tied to the activity's lifecycle. Firebase may
 * refuse deleteCurrentUser when the sign-in is not recent, and reauthenticateCurrentUser gets a
 * fresh token for that case.
 */
package com.dorvizo.moodmusic.cloud

import androidx.activity.ComponentActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.lifecycleScope
import com.dorvizo.moodmusic.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Google sign-in through Credential Manager, handed to Firebase Auth. */
class GoogleAuthController(private val activity: ComponentActivity) {
    /**
     * The shared Firebase instance, so currentUser reflects any sign-in or sign-out made elsewhere
     * in the app.
     */
    private val firebaseAuth = FirebaseAuth.getInstance()
    private val credentialManager = CredentialManager.create(activity)

    val currentUser: FirebaseUser?
        get() = firebaseAuth.currentUser

    /** Throws when the account chooser or Firebase fails, including when the user cancels. */
    suspend fun signIn(): FirebaseUser {
        // The ID token is the only credential passed; the access token argument is null. await
        // rethrows any Firebase failure to the caller.
        val result = firebaseAuth.signInWithCredential(GoogleAuthProvider.getCredential(googleIdToken(), null)).await()
        // A successful task with no user is turned into an IllegalStateException carrying this
        // message.
        return checkNotNull(result.user) { "Google ile giriş tamamlanamadı." }
    }

    /** The credential state is cleared in the background, so the next sign-in offers the account choice again. */
    fun signOut() {
        firebaseAuth.signOut()
        // The clear runs on the activity's lifecycle scope, so it is cancelled if the activity is
        // destroyed first. runCatching swallows its failure because the Firebase session has
        // already ended.
        activity.lifecycleScope.launch {
            runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
        }
    }

    /** A fresh Google credential for the signed-in account; another account is refused. */
    suspend fun reauthenticateCurrentUser() {
        val user = checkNotNull(firebaseAuth.currentUser) { "Oturum açık değil." }
        // Throws if the chosen Google account is not the one already signed in.
        user.reauthenticate(GoogleAuthProvider.getCredential(googleIdToken(), null)).await()
    }

    suspend fun deleteCurrentUser() {
        val user = checkNotNull(firebaseAuth.currentUser) { "Oturum açık değil." }
        // Removes the Firebase account; await rethrows a refusal such as a sign-in that is too
        // old.
        user.delete().await()
    }

    private suspend fun googleIdToken(): String {
        // The server client ID sets the token's audience to the web client that Firebase checks.
        // Without the authorized-accounts filter, every Google account on the device is offered,
        // not only ones used before.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(activity.getString(R.string.default_web_client_id))
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // Throws a Credential Manager exception when the user dismisses the chooser or no account
        // is available.
        val credential = credentialManager.getCredential(activity, request).credential
        // Any other credential type ends here with an IllegalStateException.
        check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            "Google hesabı alınamadı."
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
}
