// Stands in for the device's Google account chooser (the Google Play services Credential Manager
// provider): an androidx.credentials.CredentialProvider that answers a Google ID option with an ID
// token for one local account, or with "no credential" when the run says the user cancelled.
// Registered at run time under Robolectric by install(); it is not in the app manifest.
package com.dorvizo.moodmusic.host

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleAccountChooser(context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        }
        if (cancelled || option == null) {
            executor.execute { callback.onError(NoCredentialException()) }
            return
        }
        val audience = (option as? GetGoogleIdOption)?.serverClientId
        val credential = GoogleIdTokenCredential.Builder()
            .setId(accountEmail)
            .setIdToken(idToken(accountEmail, accountName, audience))
            .setDisplayName(accountName)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        credentialStateCleared = true
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val DEFAULT_NAME = "Deniz Yılmaz"
        const val DEFAULT_EMAIL = "deniz.yilmaz@example.com"
        private const val PROVIDER_KEY = "androidx.credentials.CREDENTIAL_PROVIDER_KEY"

        /** The one account on the device; the run may change it before signing in. */
        @Volatile var accountName: String = DEFAULT_NAME
        @Volatile var accountEmail: String = DEFAULT_EMAIL

        /** When true the user closes the chooser: the request ends with NoCredentialException. */
        @Volatile var cancelled: Boolean = false

        /** Set when the app cleared the credential state (sign-out). */
        @Volatile var credentialStateCleared: Boolean = false

        /** The account's stable Google id ("sub"), derived from its e-mail. */
        fun subject(email: String = accountEmail): String =
            BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray()))
                .toString().take(21)

        /** A Google ID token (header.payload.signature, base64url JSON) with sub, email and name. */
        fun idToken(email: String, name: String, audience: String?): String {
            val claims = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("sub", subject(email))
                .put("email", email)
                .put("email_verified", true)
                .put("name", name)
            audience?.let { claims.put("aud", it) }
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return listOf(JSONObject().put("alg", "none").put("typ", "JWT").toString(), claims.toString(), "")
                .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        }

        /**
         * Makes Credential Manager use this chooser: hides Robolectric's dummy framework credential
         * service and registers this class as the app's one provider service. Call uninstall() after
         * the test.
         */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val className = GoogleAccountChooser::class.java.name
            // Same component every time, so a second install replaces rather than adds a provider.
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = className
                metaData = Bundle().apply { putString(PROVIDER_KEY, className) }
            })
        }

        /** Restores the framework credential service and the default account and choices. */
        fun uninstall() {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, true)
            accountName = DEFAULT_NAME
            accountEmail = DEFAULT_EMAIL
            cancelled = false
            credentialStateCleared = false
        }
    }
}
