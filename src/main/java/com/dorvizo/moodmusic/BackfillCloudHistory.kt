/*
 * Backfills cloud storage through CloudHealthSync and turns the outcome into a user-facing status
 * message.
 */
package com.dorvizo.moodmusic

import androidx.compose.runtime.MutableState

import com.dorvizo.moodmusic.cloud.CloudHealthSync

internal suspend fun backfillCloudHistory(
    cloudSync: CloudHealthSync,
    status: MutableState<String?>
) {
    // runCatching stops failures from propagating; each branch sets status instead.
    runCatching { cloudSync.backfillAcceptedCloudStorage() }
        .onSuccess { status.value = "Mod geçmişi hesabına özel eşitlendi." }
        .onFailure {
            status.value = "Kayıtlar korumalı kuyrukta; bağlantı gelince yeniden denenecek."
        }
}
