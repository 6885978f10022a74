/*
 * Runs Google sign-in behind a progress message, then either leaves anonymous mode, stores the
 * user and clears the message, or shows the error text or a fallback.
 */
package com.dorvizo.moodmusic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseUser
import com.dorvizo.moodmusic.cloud.GoogleAuthController

internal suspend fun signInWithGoogle(
    authStatus: MutableState<String?>,
    auth: GoogleAuthController,
    onboardingPreferences: SharedPreferences,
    anonymousMode: MutableState<Boolean>,
    user: MutableState<FirebaseUser?>
) {
    authStatus.value = "Google hesabı açılıyor…"
    runCatching { auth.signIn() }
        .onSuccess {
            anonymousMode.value = false
            // Written to preferences as well, so anonymous mode stays off across restarts.
            onboardingPreferences.edit().putBoolean("anonymous_mode", false).apply()
            user.value = it
            authStatus.value = null
        }
        .onFailure { authStatus.value = it.localizedMessage ?: "Google ile giriş tamamlanamadı." }
}
