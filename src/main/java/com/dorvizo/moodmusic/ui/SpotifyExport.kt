/*
 * Exports the songs to Spotify as a playlist named after the current goal's title. It stores the
 * playlist URL and writes the outcome to the shared SpotifyConnection.status. The exporting flag
 * stays true for the whole call.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.runtime.MutableState
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.MusicGoal
import com.dorvizo.moodmusic.data.SpotifyConnection
import java.util.concurrent.CancellationException

internal suspend fun exportToSpotify(
    spotify: SpotifyConnection,
    songs: List<CatalogSong>,
    exporting: MutableState<Boolean>,
    goal: MutableState<MusicGoal>,
    exportURL: MutableState<String?>,
) {
    exporting.value = true
    try {
        val exported = spotify.export(songs, "MoodMusic · ${goal.value.title}")
        exportURL.value = exported.url
        // The skipped-song note is added only when missing is above zero, e.g. count 18 and
        // missing 2 give both sentences.
        SpotifyConnection.status.value = "${exported.count} şarkı Spotify’a aktarıldı." +
            if (exported.missing > 0) " ${exported.missing} şarkının doğru sürümü bulunamadığı için atlandı." else ""
    } catch (error: Exception) {
        // Cancellation is rethrown rather than shown as an export error.
        if (error is CancellationException) throw error
        SpotifyConnection.status.value = error.message ?: "Spotify aktarımı tamamlanamadı."
    } finally {
        exporting.value = false
    }
}
