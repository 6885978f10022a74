/*
 * Holds the app's stateless Spotify rules: which OAuth scopes to request and check, how an error
 * response becomes a SpotifyFailure, and the user text for each failure. classify picks a failure
 * kind and message turns it into text. shareText builds a numbered list, calling externalURL once
 * per song for either a canonical track link or a search link.
 */
package com.dorvizo.moodmusic.core

import java.net.URI
import java.net.URLEncoder

object SpotifyAccessPolicy {
    val requiredScopes: Set<String> = setOf("playlist-modify-private", "playlist-read-private")
    /**
     * Space-joined as OAuth expects, giving the two required scopes plus "user-read-private".
     */
    val authorizationScopes: String = (requiredScopes + "user-read-private").joinToString(" ")

    fun hasPlaylistScopes(scope: String?): Boolean {
        // Splits on any whitespace run, and extra granted scopes are allowed. A null scope gives
        // false, as does "playlist-read-private user-read-private", which lacks modify.
        return scope?.split(Regex("\\s+"))?.toSet()?.containsAll(requiredScopes) ?: false
    }

    fun classify(
        status: Int,
        errorCode: String? = null,
        reason: String? = null,
        message: String? = null,
    ): SpotifyFailure = when {
        // Order matters: error codes are checked before status, so invalid_client wins even on a
        // 401.
        errorCode == "invalid_client" -> SpotifyFailure.APP_CONFIGURATION
        errorCode == "invalid_grant" || status == 401 -> SpotifyFailure.EXPIRED
        // The message match ignores case; any other 403 falls through to RESTRICTED.
        status == 403 &&
            message?.lowercase()?.contains("insufficient client scope") == true ->
            SpotifyFailure.INSUFFICIENT_SCOPE
        status == 403 -> SpotifyFailure.RESTRICTED
        status == 429 && reason == "QUOTA_EXCEEDED" -> SpotifyFailure.QUOTA
        status == 429 -> SpotifyFailure.RATE_LIMIT
        else -> SpotifyFailure.OTHER
    }

    /**
     * status only appears in the OTHER text, where the default 0 would show as "HTTP 0".
     */
    fun message(failure: SpotifyFailure, status: Int = 0): String = when (failure) {
        SpotifyFailure.EXPIRED -> "Spotify bağlantısının izni sona erdi. Hesabını yeniden bağla."
        SpotifyFailure.RESTRICTED -> "Spotify bu hesap için MoodMusic erişimini reddetti (403). Bu, uygulama erişimi veya hesap koşullarıyla ilgili olabilir; geliştirici hesabı açman gerekmez. Şarkıları Spotify’da açabilir ya da öneri listesini paylaşabilirsin."
        SpotifyFailure.INSUFFICIENT_SCOPE -> "Spotify liste okuma/yazma izni eksik. Spotify’a yeniden bağlanıp liste izinlerini ver."
        SpotifyFailure.APP_CONFIGURATION -> "Bu MoodMusic sürümünün Spotify bağlantısında bir yapılandırma sorunu var. Uygulamayı güncelle; kendi geliştirici hesabını açman gerekmez."
        SpotifyFailure.QUOTA -> "MoodMusic’in Spotify erişim kotası doldu. Mevcut listen korundu; şarkıları doğrudan açabilir veya paylaşabilirsin. Yeniden giriş bu kotayı sıfırlamaz."
        SpotifyFailure.RATE_LIMIT -> "Spotify çok sık istek aldı. Mevcut listen korundu; biraz sonra yeniden dene."
        SpotifyFailure.OTHER -> "Spotify işlemi tamamlanamadı (HTTP $status). Mevcut listen korundu."
    }

    /** Returns the first valid Spotify track link, or a Spotify search URL for the song. */
    fun externalURL(title: String, artist: String, links: List<String>): String {
        for (link in links) {
            val uri = runCatching { URI(link) }.getOrNull()
            // Unparseable links, non-https links, other hosts and links with user info are skipped
            // in favour of the next link.
            if (uri == null || uri.scheme != "https" || uri.host != "open.spotify.com" || uri.userInfo != null) continue
            val parts = uri.path.orEmpty().split("/").filter { it.isNotEmpty() }.toMutableList()
            // Drops a leading locale segment, so "/intl-tr/track/<id>" is read as "/track/<id>".
            if (parts.firstOrNull()?.startsWith("intl-") == true) parts.removeAt(0)
            if (parts.size == 2 && parts[0] == "track" && Regex("[A-Za-z0-9]{22}").matches(parts[1])) {
                // Rebuilt from the id alone, so any query string on the original link is dropped.
                return "https://open.spotify.com/track/${parts[1]}"
            }
        }
        // URLEncoder turns spaces into "+", which is then swapped for %20 for use in a path; a
        // literal "+" was already encoded as %2B. Example: "Yellow Coldplay" gives
        // "Yellow%20Coldplay".
        val query = URLEncoder.encode("$title $artist".trim(), "UTF-8").replace("+", "%20")
        return "https://open.spotify.com/search/$query"
    }

    /**
     * Entries are numbered from 1, separated by blank lines and preceded by a header line.
     */
    fun shareText(songs: List<CatalogSong>): String = songs.mapIndexed { index, song ->
        val urls = song.links.filter { it.service == "spotify" }.map { it.url }
        val url = externalURL(song.title, song.artist, urls)
        "${index + 1}. ${song.artist} — ${song.title}\n$url"
    }.joinToString("\n\n", prefix = "MoodMusic önerilerim\n\n")
}
