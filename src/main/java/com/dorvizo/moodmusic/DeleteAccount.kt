/*
 * Deletes the signed-in account in a fixed order: it reauthenticates, purges cloud and local data,
 * deletes the Firebase user, clears the per-user stores and disconnects Spotify, then resets UI
 * state on success or reports the error.
 */
package com.dorvizo.moodmusic

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseUser
import com.dorvizo.moodmusic.cloud.CloudHealthSync
import com.dorvizo.moodmusic.cloud.GoogleAuthController
import com.dorvizo.moodmusic.cloud.SelectionAuditUpload
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.PersonalMusicLibrary
import com.dorvizo.moodmusic.data.SpotifyConnection

internal suspend fun deleteAccount(
    auth: GoogleAuthController,
    cloudSync: CloudHealthSync,
    context: Context,
    local: LocalMusicStore,
    user: MutableState<FirebaseUser?>,
    onboardingPreferences: SharedPreferences,
    showingDeleteConfirmation: MutableState<Boolean>,
    deletingAccount: MutableState<Boolean>,
    anonymousMode: MutableState<Boolean>,
    moodResult: MutableState<MoodResult?>,
    status: MutableState<String?>
) {
    runCatching {
        // The uid is captured first because user.value is nulled on success; a null user throws
        // here and lands in onFailure.
        val purgingUserId = user.value!!.uid
        // Reauthentication runs before anything is removed, so if it throws, no data is deleted.
        auth.reauthenticateCurrentUser()
        cloudSync.deleteCloudAndLocalData()
        val spotifyConnection = SpotifyConnection(context)
        auth.deleteCurrentUser()
        local.clear()
        PersonalMusicLibrary(context, purgingUserId).clear()
        SelectionAuditUpload(context, purgingUserId).clear()
        spotifyConnection.disconnect()
    }.onSuccess {
        showingDeleteConfirmation.value = false
        deletingAccount.value = false
        user.value = null
        anonymousMode.value = false
        // Also persisted so that anonymous mode stays off after a restart.
        onboardingPreferences.edit().putBoolean("anonymous_mode", false).apply()
        moodResult.value = null
        status.value = null
    }.onFailure {
        // Only the busy flag is reset; the confirmation dialog and the user state stay unchanged.
        deletingAccount.value = false
        status.value = it.localizedMessage
            ?: "Hesap silinemedi; hiçbir adım gizlice atlanmadı."
    }
}
