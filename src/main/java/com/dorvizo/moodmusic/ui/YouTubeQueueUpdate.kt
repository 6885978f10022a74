/*
 * Prepares a YouTube Music queue for the songs, then either opens it or keeps it for the user to
 * review. The result is applied only if the current Firebase user's uid, or "anonymous" when
 * signed out, still equals listener. A queue with missing songs goes to partialYouTubeQueue and
 * nothing is opened. A complete queue is opened with an ACTION_VIEW intent. preparingYouTube stays
 * true until the call ends.
 */
package com.dorvizo.moodmusic.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.YouTubePlaylistQuota
import com.dorvizo.moodmusic.core.YouTubeQueueResult
import com.dorvizo.moodmusic.data.YouTubeQueueConnection
import java.util.concurrent.CancellationException

internal suspend fun runYouTubeQueue(
    songs: List<CatalogSong>,
    listener: String,
    preparingYouTube: MutableState<Boolean>,
    youTubeStatus: MutableState<String>,
    youTubeQuota: MutableState<YouTubePlaylistQuota?>,
    youTubeURL: MutableState<String?>,
    partialYouTubeQueue: MutableState<YouTubeQueueResult?>,
    context: Context,
) {
    preparingYouTube.value = true
    youTubeStatus.value = "YouTube Music hazırlanıyor…"
    try {
        val queue = YouTubeQueueConnection.prepare(songs)
        // Ignore the result if the signed-in user is no longer the one who asked for it.
        if ((FirebaseAuth.getInstance().currentUser?.uid ?: "anonymous") != listener) return
        youTubeStatus.value = "${queue.count} şarkı · ${queue.detail}"
        youTubeQuota.value = queue.quota
        youTubeURL.value = queue.url
        if (queue.missing > 0) {
            partialYouTubeQueue.value = queue
            return
        }
        // If no activity can open the link, the status gets a hint instead of the call failing.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(queue.url)))
        }.onFailure {
            youTubeStatus.value = "${youTubeStatus.value} Bağlantıyı aşağıdan yeniden açabilirsin."
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        youTubeStatus.value = error.message ?: "YouTube Music sırası hazırlanamadı."
    } finally {
        // This also runs after the early returns, so the preparing flag never stays set.
        preparingYouTube.value = false
    }
}
