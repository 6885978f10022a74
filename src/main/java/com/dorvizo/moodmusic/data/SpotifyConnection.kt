/*
 * Sends the recommended songs to the backend's Spotify playlist endpoint and reports how many were
 * placed and how many had no usable track link. Each export posts the song list, the user's
 * Firebase ID token if one can be obtained, and the playlist link kept from the last export; the
 * returned link is then stored for next time. restoreSession probes the status action and writes
 * its outcome to the shared status state, which the UI reads. disconnect drops the stored link.
 */
package com.dorvizo.moodmusic.data

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.firebase.auth.FirebaseAuth
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.SpotifyAccessPolicy
import com.dorvizo.moodmusic.core.SpotifyFailure
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** count songs went into the playlist at url; missing had no valid Spotify track link. */
data class SpotifyExportResult(val url: String, val count: Int, val missing: Int)

/**
 * The MoodMusic backend's Spotify playlist service: the playlist lives in the MoodMusic account,
 * so the user needs no Spotify login. The last playlist link is kept so the next export refills it.
 */
class SpotifyConnection(context: Context) {
    /**
     * Private preferences file holding only the last playlist link, under the key playlistURL.
     */
    private val prefs = context.getSharedPreferences("moodmusic_spotify", Context.MODE_PRIVATE)
    /**
     * Built on each access from YouTubeQueueConnection.backend, so both services always share one
     * backend base.
     */
    private val endpoint get() = "${YouTubeQueueConnection.backend}/spotify-playlist/api.php"

    suspend fun restoreSession() {
        // Shown while the check runs, then replaced by the outcome below.
        status.value = "Bağlantı kontrol ediliyor…"
        // The blocking HTTP probe runs on the IO dispatcher.
        val ready = withContext(Dispatchers.IO) { ready() }
        status.value = if (ready) "Spotify liste hizmeti hazır" else "Bağlantı kontrol edilemedi. Başlat ile yeniden dene."
    }

    /** False on any non-200 answer or failure. */
    private fun ready(): Boolean {
        val connection = (URL("$endpoint?action=status").openConnection() as HttpURLConnection)
        return try {
            // Redirects are not followed, so a redirect answer counts as not ready.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Both a 200 code and a true ready field in the JSON body are needed; a body without
            // that field counts as not ready.
            connection.responseCode == 200 &&
                connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }.optBoolean("ready")
        } catch (ignored: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Blocks an IO thread and throws an IllegalStateException with a readable message on any
     * failure; the stored link changes only after a full success.
     */
    suspend fun export(songs: List<CatalogSong>, name: String): SpotifyExportResult = withContext(Dispatchers.IO) {
        // The backend sees a search link for a song without a valid track link and counts it missing.
        val tracks = JSONArray(songs.map { song ->
            JSONObject().put("title", song.title).put("artist", song.artist).put(
                "url",
                SpotifyAccessPolicy.externalURL(song.title, song.artist, song.links.filter { it.service == "spotify" }.map { it.url })
            )
        })
        // Signed out, or if fetching the cached token fails, the request goes out without an
        // Authorization header. Cancellation is rethrown so the coroutine still stops.
        val token = FirebaseAuth.getInstance().currentUser?.let { user ->
            try { user.getIdToken(false).await().token } catch (error: CancellationException) { throw error } catch (ignored: Exception) { null }
        }
        val connection = (URL(endpoint).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // The playlist value is null on the first export, and org.json then leaves the key
            // out, so the backend gets no link to refill.
            val body = JSONObject()
                .put("name", name)
                .put("tracks", tracks)
                .put("playlist", prefs.getString("playlistURL", null))
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val responseCode = connection.responseCode
            // errorStream can be null; orEmpty then gives an empty body, which fails to parse and
            // leaves json null. Bodies are cut to 32768 characters.
            val raw = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText().take(32768) }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // optString returns an empty string for a missing key, so field maps both missing and
            // empty to null before classification.
            if (responseCode !in 200..299) {
                fun field(key: String) = json?.optString(key)?.takeIf { it.isNotEmpty() }
                error(SpotifyAccessPolicy.message(
                    SpotifyAccessPolicy.classify(responseCode, field("error"), field("reason"), field("message")),
                    responseCode
                ))
            }
            // A success body missing url, count or missing, or one that did not parse, is reported
            // as an OTHER failure with the response code.
            val result = runCatching {
                SpotifyExportResult(json!!.getString("url"), json.getInt("count"), json.getInt("missing"))
            }.getOrNull() ?: error(SpotifyAccessPolicy.message(SpotifyFailure.OTHER, responseCode))
            // apply writes the link in the background; the result is returned without waiting for
            // the write.
            prefs.edit().putString("playlistURL", result.url).apply()
            result
        } finally {
            connection.disconnect()
        }
    }

    /** Forgets the stored playlist link, so the next export starts a new playlist. */
    fun disconnect() {
        // commit writes synchronously; clear removes every key in this file, which here is only
        // the playlist link.
        prefs.edit().clear().commit()
    }

    companion object {
        /**
         * Lives in the companion, so every instance writes the same state and any composable
         * reading it recomposes on change.
         */
        val status: MutableState<String?> = mutableStateOf(null)
    }
}
