/*
 * UI tests of the music panel, run through MainActivity in the Turkish locale behind the Host
 * rule. Expected values come from the catalog seed file: each row's `analysisJSON` supplies the
 * titles and the per-service links. Helpers read the shown recommendation rows from semantics and
 * reach the dashboard with the pool loaded. They also make a manual check-in, which yields a list.
 * Tests then drive direction, refresh and artist filtering, ratings, imported plays, the signed-in
 * audit and playlist export through `QueueServiceBackend`, started intents, and a failed catalog
 * refresh.
 */
package com.dorvizo.moodmusic

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.data.LibraryImportResult
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.MusicCatalogRepository
import com.dorvizo.moodmusic.data.PersonalListening
import com.dorvizo.moodmusic.data.PersonalMusicLibrary
import com.dorvizo.moodmusic.host.CatalogSeed
import com.dorvizo.moodmusic.host.Host
import com.dorvizo.moodmusic.host.QueueServiceBackend
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The music panel: song pool, recommendation list and its controls, playback, audits. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "tr")
class MusicPanelTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Host()).around(compose)

    /**
     * A getter, so the application context is fetched fresh on each use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Parsed once per test instance. Each element is one row's `analysisJSON` object.
     */
    private val catalog = JSONArray(File(CatalogSeed.PATH).readText()).let { rows ->
        List(rows.length()) { rows.getJSONObject(it).getJSONObject("analysisJSON") }
    }
    /**
     * Used by `list()` to tell recommendation rows apart from other texts on screen.
     */
    private val titles = catalog.map { it.getString("title") }.toSet()
    /** Shown rows that have a text matching [match], top to bottom, their texts joined with " · ". */
    private fun rows(match: (String) -> Boolean) = compose.onAllNodes(SemanticsMatcher("rows") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { match(it.text) } == true
    }).fetchSemanticsNodes().map { node -> node.config[SemanticsProperties.Text].joinToString(" · ") { it.text } }

    /** The recommendation list as "title · artist". */
    private fun list() = rows { it in titles }

    /**
     * Rows read as "title · artist". The title is everything before the first separator.
     */
    private fun title(row: String) = row.substringBefore(" · ")
    /**
     * This is the key that the ratings store uses, as the dislike test shows by comparing against
     * `ratings()`.
     */
    private fun id(row: String) = MusicCatalogRepository.identity(title(row), row.substringAfter(" · "))
    /**
     * Takes the first catalog entry with the row's title, and throws if there is none. If a
     * service repeats, the later link wins in the map.
     */
    private fun links(row: String) = catalog.first { it.getString("title") == title(row) }.getJSONArray("links")
        .let { links -> List(links.length()) { links.getJSONObject(it) } }.associate { it.getString("service") to it.getString("url") }

    private fun tap(text: String) {
        compose.waitUntilShown(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun opened(): Intent {
        compose.waitForIdle()
        // `nextStartedActivity` removes the intent it returns, so each call checks the next
        // activity the app started.
        return shadowOf(compose.activity.application).nextStartedActivity
    }

    /** On the dashboard with the pool loaded; the tour is off so its cards cover nothing. */
    private fun home(signedIn: Boolean = false) {
        // Written with `commit` so the tour flag is already stored before the onboarding steps
        // below run.
        context.getSharedPreferences("moodmusic_interface_tour", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit()
        if (signedIn) {
            compose.signIn()
            compose.click("Kabul et ve devam et")
            compose.completeOnboarding()
        } else compose.startAnonymously()
        // The status includes the pool size from the seed file, matched as a substring, so the
        // pool is known to be fully loaded.
        compose.waitUntilShown("${catalog.size} şarkı · bulut güncel", substring = true)
    }

    /** A manual check-in through the emotion list; returns the list it brings. */
    private fun checkIn(emotion: String): List<String> {
        compose.click("Son ölçüm")
        compose.click("Liste görünümü")
        tap(emotion)
        compose.click("Ölçümü kaydet")
        // The list fills in after saving, so the test waits up to ten seconds for rows to appear.
        compose.waitUntil(10_000) { list().isNotEmpty() }
        return list()
    }

    @Test
    fun checkInListFollowsDirectionRefreshAndArtistFilter() {
        home()
        val first = checkIn("Sakin")
        tap("Modumla eşleş")
        // Switching to the mood-matching direction changes the list. Switching back to
        // stabilization gives the first list again, so a direction alone fixes the list until a
        // refresh.
        assertNotEquals(first, list())
        tap("Stabilizasyon")
        assertEquals(first, list())
        tap("Yenile")
        val refreshed = list()
        assertNotEquals(first, refreshed)

        tap("Sanatçı filtresi")
        tap("Mavi Kuyu")
        // Every remaining row ends with the chosen artist, and the list is not empty.
        assertTrue(list().isNotEmpty() && list().all { it.endsWith(" · Mavi Kuyu") })
        tap("Sanatçı filtresi")
        tap("Tümü")
        // Choosing the "all" entry restores exactly the refreshed list, so filtering does not
        // reshuffle it.
        assertEquals(refreshed, list())
    }

    @Test
    fun dislikeIsStoredAndMovesTheSongDownOnTheNextList() {
        home()
        val first = checkIn("Üzgün")
        // Hits the first dislike button, which belongs to the top row.
        compose.onAllNodes(hasContentDescription("Beğenmedim")).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        // The dislike is stored as −1 under the song's identity, and it is the only rating.
        assertEquals(mapOf(id(first[0]) to -1), LocalMusicStore(context, "anonymous").ratings())
        tap("Yenile")
        // Without the dislike this refresh keeps the song second; with it the song falls to the lower half.
        val next = list()
        // The song's index must be at least half the list size. For example, index 5 or more in a
        // 10-row list.
        assertTrue(next.toString(), next.indexOf(first[0]) >= next.size / 2)
    }

    @Test
    fun importedPlaysRaiseTheirSongsAndArtists() {
        home()
        // The import is saved before the check-in, so the song's 42 plays count when the list is
        // built.
        PersonalMusicLibrary(context, "anonymous").save(LibraryImportResult("spotify", listOf(PersonalListening("Umut Yolu", "Selin Arda", 42))))
        // Unplayed, this check-in lists the song fifth.
        assertEquals("Umut Yolu · Selin Arda", checkIn("Üzgün").first())
        tap("Sanatçı filtresi")
        // The artist filter row shows the imported play count and the artist's track count.
        assertEquals("Selin Arda · 42 dinleme · 3 parça", rows { it.endsWith(" parça") }.first())
    }

    @Test
    fun signedInListIsAuditedAndStartWithSpotifyCreatesThePlaylist() {
        home(signedIn = true)
        val songs = checkIn("Üzgün")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val diagnostics = FirebaseFirestore.getInstance().collection("users/$uid/diagnostics")
        // The audit is written asynchronously, so the test waits for the diagnostics collection
        // and then requires exactly one document.
        compose.waitUntil(10_000) { diagnostics.get().result.documents.isNotEmpty() }
        val audit = diagnostics.get().result.documents.single()
        assertEquals("android.playlist.selection_audit", audit.getString("code"))
        val audited = JSONObject(audit.getString("playlistAuditJSON")!!).getJSONArray("matches")
        // The audit lists the same titles as the shown list, in the same order.
        assertEquals(songs.map(::title), List(audited.length()) { audited.getJSONObject(it).getString("title") })

        compose.waitUntilShown("Spotify liste hizmeti hazır")
        tap("Başlat")
        // Songs without a Spotify link are expected to be skipped. The status text counts both the
        // exported and the skipped songs.
        val onSpotify = songs.mapNotNull { links(it)["spotify"] }
        compose.waitUntilShown("${onSpotify.size} şarkı Spotify’a aktarıldı. ${songs.size - onSpotify.size} şarkının doğru sürümü bulunamadığı için atlandı.")
        val playlist = QueueServiceBackend.playlists.single()
        // The single playlist belongs to the signed-in user and carries the stabilization name.
        // Its track URLs are the Spotify links in list order.
        assertEquals(listOf(uid, "MoodMusic · Stabilizasyon", onSpotify), listOf(playlist.owner, playlist.name, playlist.trackURLs))
        assertEquals(playlist.url, opened().dataString)

        tap("Önerileri paylaş")
        // Sharing starts a chooser whose `EXTRA_INTENT` carries the actual share intent, and the
        // text is read from that.
        val shared = opened().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text starts with a header and then "1. artist — title" for the top song.
        assertTrue(shared, shared.startsWith("MoodMusic önerilerim\n\n1. ${songs[0].substringAfter(" · ")} — ${title(songs[0])}"))
        tap(title(songs[0]))
        assertEquals(links(songs[0])["spotify"], opened().dataString)
    }

    @Test
    fun startWithYouTubeAsksTheBackendAndEndsInTheAppsFailureText() {
        home()
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        // YouTube Music is picked as the player in Settings before the check-in, so both the start
        // action and song links use it.
        tap("YouTube Music")
        compose.onNodeWithContentDescription("Kapat").performClick()
        val songs = checkIn("Üzgün")
        tap("Başlat")
        compose.waitUntilShown("YouTube Music sıra bağlantısı doğrulanamadı.")
        val calls = QueueServiceBackend.requests.filter { it.path == "/youtube-queue/api.php" }
        // The backend is first asked for status with a GET whose count equals the list size. A
        // POST then sends the tracks in list order.
        assertEquals(listOf("GET", "POST"), calls.map { it.method })
        assertEquals(mapOf("action" to "status", "count" to "${songs.size}"), calls[0].query)
        val sent = JSONObject(calls[1].body).getJSONArray("tracks")
        assertEquals(songs.map(::title), List(sent.length()) { sent.getJSONObject(it).getString("title") })

        // With YouTube as the player a song opens its YouTube link.
        val song = songs.first { "youtube" in links(it) }
        tap(title(song))
        assertEquals(links(song)["youtube"], opened().dataString)
    }

    @Test
    fun failedCatalogFetchKeepsThePoolAndTheList() {
        home()
        val shown = checkIn("Sakin")
        // Deleting every catalog document makes the cloud check fail. The pool and the shown list
        // are expected to stay as they were.
        FirebaseFirestore.getInstance().collection("catalog").get().result.documents.forEach { it.reference.delete() }
        tap("Buluttaki analizleri kontrol et")
        compose.waitUntilShown("Bulut kataloğu alınamadı; mevcut havuz ve liste korundu.")
        assertEquals(shown, list())
        tap("Yenile")
        // A refresh after the failure still builds a list from the kept pool.
        assertTrue(list().isNotEmpty())
    }
}
