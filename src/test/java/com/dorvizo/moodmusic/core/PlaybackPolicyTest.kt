/*
 * Checks the pure helpers behind linking, sharing and exporting: Spotify scope parsing and failure
 * classification, canonical track links and share text, CSV export, hosted playlist name
 * suggestions and the YouTube playlist quota gate. Each test calls the policy objects directly
 * with literal inputs. It compares exact strings, sets or enum values, so any change in escaping,
 * ordering or formatting in those helpers fails here.
 */
package com.dorvizo.moodmusic.core

import com.dorvizo.moodmusic.core.SpotifyAccessPolicy.classify
import com.dorvizo.moodmusic.core.SpotifyFailure.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackPolicyTest {
    /**
     * Builds a minimal CatalogSong whose id and title are both the given title, so a test controls
     * only the title, the artist and the attached links.
     */
    private fun song(title: String, artist: String, vararg links: MusicLink) =
        CatalogSong(title, title, artist, 0.0, 0.5, 0.0, 1.0, true, emptyList(), links.toList())

    @Test
    fun spotifyScopesMustIncludeBothPlaylistScopes() {
        // Scopes separated by repeated spaces and a tab still pass, so the check splits on any
        // whitespace; the comma-joined pair below does not pass.
        assertTrue(SpotifyAccessPolicy.hasPlaylistScopes("user-read-private  playlist-read-private\tplaylist-modify-private"))
        listOf(null, "", "playlist-read-private", "playlist-read-private,playlist-modify-private")
            .forEach { assertFalse(it, SpotifyAccessPolicy.hasPlaylistScopes(it)) }
        // The requested scopes are one space-separated string; comparing them as a set ignores
        // their order.
        assertEquals(setOf("playlist-modify-private", "playlist-read-private", "user-read-private"),
            SpotifyAccessPolicy.authorizationScopes.split(" ").toSet())
    }

    @Test
    fun spotifyFailuresAreClassifiedInPriorityOrder() {
        // The cases fix the precedence. An invalid_client code wins over a 401 status, and an
        // invalid_grant code turns a 400 into EXPIRED. A quota reason on a 403 still gives
        // RESTRICTED, while on a 429 it gives QUOTA.
        assertEquals(APP_CONFIGURATION, classify(401, errorCode = "invalid_client"))
        assertEquals(EXPIRED, classify(400, errorCode = "invalid_grant"))
        assertEquals(EXPIRED, classify(401))
        assertEquals(INSUFFICIENT_SCOPE, classify(403, message = "Insufficient CLIENT scope"))
        assertEquals(RESTRICTED, classify(403, reason = "QUOTA_EXCEEDED", message = "forbidden"))
        assertEquals(QUOTA, classify(429, reason = "QUOTA_EXCEEDED"))
        assertEquals(RATE_LIMIT, classify(429))
        // Scope wording only counts on a 403 and is matched case-insensitively; the same text on a
        // 500 falls through to OTHER.
        assertEquals(OTHER, classify(500, message = "insufficient client scope"))
        assertTrue(SpotifyAccessPolicy.message(OTHER, 502).contains("HTTP 502"))
    }

    @Test
    fun externalUrlKeepsOnlyCanonicalTrackLinksElseSearches() {
        val id = "4uLU6hMCjMI75M1A2tKUQC"
        // Each of these is rejected: plain http, another host, a URL with user info, an unparsable
        // string, a non-track path and an id one character short.
        val skipped = listOf("http://open.spotify.com/track/$id", "https://evil.com/track/$id", "https://u@open.spotify.com/track/$id",
            "not a uri ::", "https://open.spotify.com/album/$id", "https://open.spotify.com/track/${id.drop(1)}")
        // The first acceptable link is used, and its locale path segment, query and fragment are
        // dropped from the canonical result.
        assertEquals("https://open.spotify.com/track/$id",
            SpotifyAccessPolicy.externalURL("T", "A", skipped + "https://open.spotify.com/intl-tr/track/$id?si=x#frag"))
        // With no usable track link the fallback is a search for the title, then the artist.
        // Spaces become %20, a literal plus becomes %2B and non-ASCII letters are UTF-8
        // percent-encoded.
        assertEquals("https://open.spotify.com/search/A%20B%20C%2BD%20Bar%C4%B1%C5%9F",
            SpotifyAccessPolicy.externalURL("A B", "C+D Barış", skipped))
        assertEquals("https://open.spotify.com/search/X", SpotifyAccessPolicy.externalURL("", "X", emptyList()))
        // Only a link whose service is "spotify" is used: the first song carries a Spotify URL
        // under the youtube service and still gets a search link.
        val share = SpotifyAccessPolicy.shareText(listOf(
            song("One", "Ann", MusicLink("youtube", "https://open.spotify.com/track/$id")),
            song("Two", "Bo", MusicLink("spotify", "https://open.spotify.com/track/$id"))))
        assertEquals("MoodMusic önerilerim\n\n1. Ann — One\nhttps://open.spotify.com/search/One%20Ann\n\n" +
            "2. Bo — Two\nhttps://open.spotify.com/track/$id", share)
    }

    @Test
    fun csvQuotesCellsNeutralizesFormulasAndFlattensLines() {
        // The header starts with a byte order mark and rows end in CRLF, so an empty export is the
        // header alone.
        val header = "\uFEFFTitle,Artist,Album,ISRC\r\n"
        assertEquals(header, PlaylistTransfer.csv(emptyList()))
        // Cells are trimmed and wrapped in quotes, with inner quotes doubled. A value starting
        // with =, -, @ or + gets a leading apostrophe after trimming. CR and LF each become a
        // space, so "Line\r\nTwo" gives two spaces, and album and ISRC stay empty.
        assertEquals(header +
            "\"'=SUM(A1)\",\"Ay\"\"şe\",\"\",\"\"\r\n" +
            "\"'-1\",\"'@x\",\"\",\"\"\r\n" +
            "\"Line  Two\",\"'+y\",\"\",\"\"\r\n",
            PlaylistTransfer.csv(listOf(song("=SUM(A1)", " Ay\"şe\n"), song(" -1", "@x"), song("Line\r\nTwo", "+y"))))
    }

    @Test
    fun hostedPlaylistNameSuggestsACleanCappedName() {
        // A non-null saved name is returned unchanged, even when empty, and the second argument is
        // then ignored.
        assertEquals("", HostedPlaylistName.suggestion("", "Name"))
        assertEquals("Saved", HostedPlaylistName.suggestion("Saved", "Other"))
        assertEquals("", HostedPlaylistName.suggestion(null, null))
        // A value shaped like an email address yields no suggestion.
        assertEquals("", HostedPlaylistName.suggestion(null, "ayse@example.com"))
        // Apostrophes and other punctuation become spaces, runs of spaces collapse and the ends
        // are trimmed. Letters, digits, dots, underscores and hyphens are kept.
        assertEquals("Ayşe s Mix 2.0_x-y", HostedPlaylistName.suggestion(null, "  Ayşe's   Mix!! 2.0_x-y "))
        // A decomposed e followed by a combining accent comes back in composed form.
        assertEquals("Café", HostedPlaylistName.suggestion(null, "Cafe\u0301"))
        val bold = "\uD835\uDC00"
        // The cap is 40 characters counted as code points: each bold letter is a surrogate pair,
        // and the cut does not split one.
        assertEquals(bold.repeat(40), HostedPlaylistName.suggestion(null, bold.repeat(41)))
    }

    @Test
    fun youTubePlaylistNeedsReadinessAnOpenQuotaAndAPositiveAffordableCost() {
        val quota = YouTubePlaylistQuota(limit = 10, available = 3, resetsAt = 0, blocked = false)
        // A cost equal to the available quota of 3 is allowed.
        assertTrue(YouTubeQueuePolicy.canCreatePlaylist(true, quota, 3))
        // Each case fails exactly one condition: not ready, no quota, a blocked quota, zero cost,
        // or a cost of 4 above the 3 available.
        listOf(Triple(false, quota, 1), Triple(true, null, 1), Triple(true, quota.copy(blocked = true), 1),
            Triple(true, quota, 0), Triple(true, quota, 4)).forEach { (ready, q, cost) ->
            assertFalse("$ready $q $cost", YouTubeQueuePolicy.canCreatePlaylist(ready, q, cost))
        }
    }
}
