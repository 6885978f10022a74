/*
 * Sends up to 25 catalog songs to the MoodMusic backend and gets back a YouTube Music link, either
 * as a plain queue or as a saved playlist. prepare first asks quotaStatus for the backend's
 * status. It fetches a Firebase ID token only when a signed-in, non-anonymous user exists and
 * YouTubeQueuePolicy allows a playlist. Without that token the request falls back to "queue" mode.
 * quota turns the "quota" object into YouTubePlaylistQuota, both for the status reply and for the
 * final reply.
 */
package com.dorvizo.moodmusic.data

import com.google.firebase.auth.FirebaseAuth
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.YouTubePlaylistQuota
import com.dorvizo.moodmusic.core.YouTubeQueuePolicy
import com.dorvizo.moodmusic.core.YouTubeQueueResult
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object YouTubeQueueConnection {
    /** Base URL of the MoodMusic backend; the JVM system property "moodmusic.backend" overrides it. */
    internal val backend: String get() = System.getProperty("moodmusic.backend", "https://queue-service.example")
    /**
     * Built again on every access, so a change to the system property applies to the next request.
     */
    private val endpoint get() = "$backend/youtube-queue/api.php"

    /**
     * Returns null when "quota" is absent, but a present object missing any of its four fields
     * throws JSONException.
     */
    fun quota(json: JSONObject): YouTubePlaylistQuota? {
        val quotaJson = json.optJSONObject("quota") ?: return null
        return YouTubePlaylistQuota(
            limit = quotaJson.getInt("limit"),
            available = quotaJson.getInt("available"),
            resetsAt = quotaJson.getLong("resetsAt"),
            blocked = quotaJson.getBoolean("blocked")
        )
    }

    /**
     * Any non-200 reply or exception becomes null, which in prepare means no token and therefore
     * queue mode.
     */
    fun quotaStatus(count: Int): JSONObject? {
        val connection = (URL("$endpoint?action=status&count=$count").openConnection() as HttpURLConnection)
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            if (connection.responseCode != 200) null
            else connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } catch (ignored: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    suspend fun prepare(songs: List<CatalogSong>): YouTubeQueueResult = withContext(Dispatchers.IO) {
        // At most the first 25 songs are sent, and an empty list fails with
        // IllegalArgumentException.
        val selected = songs.take(25)
        require(selected.isNotEmpty()) { "Sıraya eklenecek şarkı yok." }
        val tracks = JSONArray(selected.map { song ->
            JSONObject().put("title", song.title).put("artist", song.artist).apply {
                // Uses the first YouTube link whose URL yields a video ID; if none does, the track
                // carries only title and artist.
                song.links.filter { it.service == "youtube" }
                    .firstNotNullOfOrNull { YouTubeQueuePolicy.videoID(it.url) }
                    ?.let { put("youtubeID", it) }
            }
        })
        // Captured before the suspending calls so the account can be compared afterwards.
        val accountSnapshot = FirebaseAuth.getInstance().currentUser
        val status = quotaStatus(selected.size)
        // Any token failure other than cancellation gives null and a queue request;
        // CancellationException is rethrown so coroutine cancellation still propagates.
        val token = if (accountSnapshot != null && !accountSnapshot.isAnonymous && status != null &&
            YouTubeQueuePolicy.canCreatePlaylist(
                status.optBoolean("persistentReady"),
                quota(status),
                status.optInt("estimatedPlaylistCost")
            )
        ) try { accountSnapshot.getIdToken(false).await().token } catch (error: CancellationException) { throw error } catch (ignored: Exception) { null } else null
        // Fails if the signed-in user changed during the awaits; two null users count as
        // unchanged.
        check(FirebaseAuth.getInstance().currentUser?.uid == accountSnapshot?.uid) {
            "MoodMusic hesabı değişti. Listeyi yeniden aç."
        }
        val connection = (URL(endpoint).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 85000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            val body = JSONObject()
                .put("tracks", tracks)
                .put("mode", if (token == null) "queue" else "playlist")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val responseCode = connection.responseCode
            // Error replies are read from errorStream; text is capped at 32768 characters, and a
            // missing stream gives "", which fails JSON parsing below.
            val raw = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText().take(32768) }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
                ?: error("YouTube Music sıra yanıtı alınamadı.")
            // A non-2xx reply reports the backend's own "error" text when present.
            if (responseCode !in 200..299) error(json.optString("error", "YouTube Music sırası hazırlanamadı."))
            val videoIds = json.getJSONArray("videoIDs")
            val result = YouTubeQueueResult(
                url = json.getString("url"),
                count = json.getInt("count"),
                missing = json.getInt("missing"),
                requested = json.getInt("requested"),
                videoIDs = List(videoIds.length(), videoIds::getString),
                persistent = json.getBoolean("persistent"),
                quota = quota(json),
                fallbackReason = json.optString("fallbackReason").takeIf { it.isNotEmpty() },
                cleanupPending = json.optBoolean("cleanupPending")
            )
            // A persistent playlist is accepted only when this request sent a token.
            check(token != null || !result.persistent) { "Beklenmeyen YouTube Music yanıtı." }
            check(YouTubeQueuePolicy.valid(result, selected.size)) { "YouTube Music sıra bağlantısı doğrulanamadı." }
            result
        } catch (error: SSLHandshakeException) {
            throw IllegalStateException("Ağ bağlantısının güvenlik doğrulaması tamamlanamadı. Başka bir ağda yeniden dene.", error)
        } finally {
            connection.disconnect()
        }
    }
}
