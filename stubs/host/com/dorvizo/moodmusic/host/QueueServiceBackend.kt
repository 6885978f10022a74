// Stand-in for the MoodMusic backend "queue-service" (https://queue-service.example): the YouTube
// queue API that data/YouTubeQueueConnection calls and the Spotify playlist service that
// data/SpotifyConnection calls. One HTTP server on 127.0.0.1; every answer is computed from the
// request and the server's own state (quota counters, playlists).
package com.dorvizo.moodmusic.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object QueueServiceBackend {
    /** The JVM system property the app reads the backend base URL from. */
    const val PROPERTY = "moodmusic.backend"

    /** One request as it arrived; authorization is the raw Authorization header. */
    data class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val authorization: String?,
        val body: String,
    )

    /** A Spotify playlist in the MoodMusic account, one per user (the ID token's uid); owner is null without one. */
    data class Playlist(val id: String, val owner: String?, val name: String, val trackURLs: List<String>) {
        val url get() = "https://open.spotify.com/playlist/$id"
    }

    private const val YOUTUBE = "/youtube-queue/api.php"
    private const val SPOTIFY = "/spotify-playlist/api.php"
    private val trackLink = Regex("https://open\\.spotify\\.com/track/[A-Za-z0-9]{22}")

    private var server: HttpServer? = null
    private val received = mutableListOf<Request>()
    private val spotifyPlaylists = linkedMapOf<String, Playlist>()
    private var sequence = 0

    /** YouTube Data API units per day; playlist creation costs 50, each added video 50. */
    @Volatile var quotaLimit = 10_000
    @Volatile var quotaUsed = 0
        private set

    val requests: List<Request> get() = synchronized(this) { received.toList() }
    val playlists: List<Playlist> get() = synchronized(this) { spotifyPlaylists.values.toList() }

    /** Starts the server once and points [PROPERTY] at it; returns the base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext(YOUTUBE) { exchange -> serve(exchange, ::youTube) }
            createContext(SPOTIFY) { exchange -> serve(exchange, ::spotify) }
            start()
        }.also { server = it }
        val url = "http://127.0.0.1:${running.address.port}"
        System.setProperty(PROPERTY, url)
        return url
    }

    /** Forgets requests, playlists and quota use; the server keeps running. */
    @Synchronized
    fun reset() {
        received.clear()
        spotifyPlaylists.clear()
        sequence = 0
        quotaLimit = 10_000
        quotaUsed = 0
    }

    private fun serve(exchange: HttpExchange, handler: (Request) -> Pair<Int, JSONObject>) {
        try {
            val request = Request(
                method = exchange.requestMethod,
                path = exchange.requestURI.path,
                query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                    val parts = pair.split('=', limit = 2)
                    URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
                },
                authorization = exchange.requestHeaders.getFirst("Authorization"),
                body = exchange.requestBody.bufferedReader().use { it.readText() },
            )
            val (code, json) = synchronized(this) {
                received += request
                runCatching { handler(request) }
                    .getOrElse { 400 to JSONObject().put("error", "bad_request").put("message", it.message.orEmpty()) }
            }
            val bytes = json.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    /** The uid ("sub") of the Firebase ID token in the Bearer header, or null without a readable one. */
    private fun uid(request: Request): String? = runCatching {
        val token = request.authorization?.removePrefix("Bearer ")?.takeIf { it != request.authorization }
        val payload = String(Base64.getUrlDecoder().decode(token!!.split('.')[1]))
        JSONObject(payload).getString("sub").ifEmpty { null }
    }.getOrNull()

    private fun cost(videos: Int) = 50 + 50 * videos

    private fun quota() = JSONObject()
        .put("limit", quotaLimit)
        .put("available", (quotaLimit - quotaUsed).coerceAtLeast(0))
        // The YouTube Data API quota resets at midnight Pacific time.
        .put("resetsAt", LocalDate.now(ZoneId.of("America/Los_Angeles")).plusDays(1)
            .atStartOfDay(ZoneId.of("America/Los_Angeles")).toInstant().toEpochMilli())
        .put("blocked", quotaUsed >= quotaLimit)

    /** A 22-character base62 id, distinct per owner and sequence number. */
    private fun id(seed: String): String {
        val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        return (0 until 22).map { alphabet[(digest[it].toInt() and 0xff) % 62] }.joinToString("")
    }

    private fun youTube(request: Request): Pair<Int, JSONObject> {
        if (request.method == "GET") {
            require(request.query["action"] == "status") { "unknown action" }
            val count = request.query["count"]?.toInt() ?: 0
            return 200 to JSONObject()
                .put("persistentReady", true)
                .put("estimatedPlaylistCost", cost(count))
                .put("quota", quota())
        }
        val body = JSONObject(request.body)
        val tracks = body.getJSONArray("tracks")
        val requested = tracks.length()
        require(requested in 1..25) { "1–25 tracks" }
        val videoIDs = (0 until requested).mapNotNull { tracks.getJSONObject(it).optString("youtubeID").ifEmpty { null } }.distinct()
        val owner = uid(request)
        val wantsPlaylist = body.optString("mode") == "playlist"
        if (wantsPlaylist && owner == null) {
            return 401 to JSONObject().put("error", "Oturum doğrulanamadı.")
        }
        val affordable = quotaLimit - quotaUsed >= cost(videoIDs.size)
        val persistent = wantsPlaylist && affordable && videoIDs.isNotEmpty()
        if (persistent) quotaUsed += cost(videoIDs.size)
        val list = if (persistent) "PL" + id("$owner:${++sequence}") else "TL" + id(videoIDs.joinToString(","))
        val url = videoIDs.firstOrNull()?.let { "https://music.youtube.com/watch?v=$it&list=$list" } ?: "https://music.youtube.com/"
        return 200 to JSONObject()
            .put("url", url)
            .put("count", videoIDs.size)
            .put("missing", requested - videoIDs.size)
            .put("requested", requested)
            .put("videoIDs", JSONArray(videoIDs))
            .put("persistent", persistent)
            .put("quota", quota())
            .put("fallbackReason", if (wantsPlaylist && !persistent) (if (affordable) "unavailable" else "quota") else null)
            .put("cleanupPending", false)
    }

    private fun spotify(request: Request): Pair<Int, JSONObject> {
        if (request.method == "GET") {
            require(request.query["action"] == "status") { "unknown action" }
            return 200 to JSONObject().put("ready", true).put("playlists", spotifyPlaylists.size)
        }
        val owner = uid(request)
        val body = JSONObject(request.body)
        val tracks = body.getJSONArray("tracks")
        val urls = (0 until tracks.length()).map { tracks.getJSONObject(it).optString("url") }
        val valid = urls.filter(trackLink::matches)
        // The owner's playlist is refilled when the app names it; otherwise a new one replaces it.
        // Without an ID token the playlist belongs to no account and is refilled when its link comes back.
        val link = body.optString("playlist")
        val current = spotifyPlaylists[owner ?: link]?.takeIf { it.owner == owner && it.url == link }
        val playlist = Playlist(
            id = current?.id ?: id("${owner.orEmpty()}:${++sequence}"),
            owner = owner,
            name = body.getString("name"),
            trackURLs = valid,
        )
        spotifyPlaylists[owner ?: playlist.url] = playlist
        return 200 to JSONObject()
            .put("url", playlist.url)
            .put("count", valid.size)
            .put("missing", urls.size - valid.size)
    }
}
