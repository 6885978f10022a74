/*
 * Checks the on-device stores under Robolectric. LocalMusicStore holds mood results and history,
 * saved sessions, exposure from generations and song ratings; PersonalMusicLibrary holds imported
 * listening data and applies it to the catalog. Each store is created for one owner id on the
 * application context, and the tests show that one owner's data is invisible to another. Within
 * each test the later assertions depend on the writes before them, so the order of calls matters.
 */
package com.dorvizo.moodmusic.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.core.ArousalBand
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.ExposureEvent
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.MusicAnalysis
import com.dorvizo.moodmusic.core.MusicGoal
import com.dorvizo.moodmusic.core.MusicSelection
import com.dorvizo.moodmusic.core.SongMatch
import com.dorvizo.moodmusic.core.ValenceBand
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalStoresTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val day = 86_400_000L

    /**
     * Emotion, body level and the factor map are fixed, and only the time and valence vary; the
     * equality checks need every field to survive a save and load.
     */
    private fun result(second: Long, valence: Double = 0.4) = MoodResult("Sakin", ValenceBand.POSITIVE, ArousalBand.LOW, 0.7,
        listOf("a", "b"), valence, -0.3, ManualEmotion.CALM, 0.8, Instant.ofEpochSecond(second), mapOf("sleepRest" to 0.6))

    /**
     * Every song has the same artist, and the recording key defaults to the id.
     */
    private fun song(id: String, key: String = id) =
        CatalogSong(id, "T$id", "A", 0.0, 0.5, 0.0, 1.0, true, emptyList(), emptyList(), recordingKey = key)

    @Test
    fun resultsRoundTripAndHistoryIsNewestFirstCappedAndPerOwner() {
        val store = LocalMusicStore(context, "alice")
        store.saveResult(result(1))
        assertEquals(result(1), store.result())
        // A second owner id sees no result.
        assertNull(LocalMusicStore(context, "bob").result())
        store.saveResult(result(2))
        store.saveResult(result(1, valence = 0.1))
        // Saving again at second 1 replaces the earlier entry with that time and moves it to the
        // front, so history follows save order rather than timestamps.
        assertEquals(listOf(result(1, 0.1), result(2)), store.history())
        // An out-of-range score cannot be decoded: it is skipped in history and gives no result.
        store.saveResult(result(3, valence = 2.0))
        assertNull(store.result())
        // The undecodable entry is skipped, which leaves the two earlier entries.
        assertEquals(2, store.history().size)
        (4L..104L).forEach { store.saveResult(result(it)) }
        // Only the newest 100 saves remain, from second 104 back to second 5.
        assertEquals(100, store.history().size)
        assertEquals(result(104), store.history().first())
        assertEquals(result(5), store.history().last())
    }

    @Test
    fun sessionsBelongToOneMeasurementAndNeedEverySong() {
        val store = LocalMusicStore(context, "alice")
        val catalog = listOf(song("a"), song("b"))
        val plain = MusicSelection(MusicGoal.MATCH, MusicAnalysis.LYRICS)
        val other = plain.copy(goal = MusicGoal.REGULATE)
        val matches = listOf(SongMatch(catalog[0], 0.9, 0.4, true), SongMatch(catalog[1], 0.8, 0.6, false))
        // Sessions are keyed by measurement and selection, so a second selection under the same
        // measurement is kept alongside the first.
        store.saveSession("m1", plain, matches)
        store.saveSession("m1", other, matches.take(1))
        // An empty artist reads the same session as the selection without one.
        assertEquals(matches, store.session("m1", plain.copy(artist = ""), catalog))
        assertEquals(matches.take(1), store.session("m1", other, catalog))
        assertNull(store.session("m2", plain, catalog))
        // A session whose songs are not all in the given catalog is not returned.
        assertNull(store.session("m1", plain, catalog.take(1)))
        store.saveSession("m2", plain, matches)
        // Saving for m2 drops everything kept for m1; the other selection was never saved under
        // m2.
        assertNull(store.session("m2", other, catalog))
        assertNull(store.session("m1", plain, catalog))
    }

    @Test
    fun generationsRecordExposureWithinSevenDays() {
        val store = LocalMusicStore(context, "alice")
        val key = MusicSelection(MusicGoal.MATCH, MusicAnalysis.LYRICS)
        val now = 100 * day
        // Saves one generation with zero or one match whose recording key is "r" plus the id; the
        // exposure event records those keys.
        fun generate(id: String?, at: Long) =
            store.saveGeneration("m", key, listOfNotNull(id).map { SongMatch(song(it, "r$it"), 0.9, 0.5, false) }, at)
        generate("a", now - 8 * day)
        generate("b", now - day)
        // The event eight days old is still listed, because pruning happens on the next save.
        assertEquals(listOf(ExposureEvent(now - 8 * day, setOf("ra")), ExposureEvent(now - day, setOf("rb"))), store.exposures())
        // The latest generation also becomes the saved session for its measurement and selection.
        assertEquals("b", store.session("m", key, listOf(song("b")))!!.single().song.id)
        // An empty generation still prunes: older than seven days, then later than now.
        generate(null, now)
        // The eight-day-old event is gone.
        assertEquals(listOf(ExposureEvent(now - day, setOf("rb"))), store.exposures())
        generate(null, now - 2 * day)
        // Saved at now − 2 days, the event at now − 1 day lies in the future and is dropped.
        assertEquals(emptyList<ExposureEvent>(), store.exposures())
    }

    @Test
    fun ratingsAreSetClearedAndValidatedAndClearRemovesEverything() {
        val store = LocalMusicStore(context, "alice")
        store.rate("r1", 1)
        store.rate("r2", -1)
        // A rating of 0 removes the entry instead of storing it.
        store.rate("r1", 0)
        assertEquals(mapOf("r2" to -1), store.ratings())
        // A rating of 2 and a blank id are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { store.rate("r3", 2) }
        assertThrows(IllegalArgumentException::class.java) { store.rate(" ", 1) }
        store.saveResult(result(1))
        // clear removes ratings, the current result and the history together.
        store.clear()
        assertEquals(emptyMap<String, Int>(), store.ratings())
        assertNull(store.result())
        assertEquals(emptyList<MoodResult>(), store.history())
    }

    @Test
    fun libraryMergesServicesReplacesOneServiceAndPersonalizesTheCatalog() {
        val library = PersonalMusicLibrary(context, "alice")
        // Imports from different services merge by folded title and artist: plays and seconds add
        // up, and the ISRC is kept.
        library.save(LibraryImportResult("youtube", listOf(PersonalListening("gul pembe", "baris manco", 2, 10.0))))
        library.save(LibraryImportResult("spotify", listOf(PersonalListening("Gül Pembe", "Barış Manço", 3, 5.0, "TR1"),
            PersonalListening("Big", "X", 999_999_999))))
        library.save(LibraryImportResult("appleMusic", listOf(PersonalListening("Big", "X", 5))))
        // 999,999,999 + 5 plays is capped at 1,000,000,000.
        assertEquals(listOf(PersonalListening("Gül Pembe", "Barış Manço", 5, 15.0, "TR1"), PersonalListening("Big", "X", 1_000_000_000)),
            library.tracks())
        // Saving Spotify again replaces only Spotify's rows: the YouTube 2 plays and 10 s plus the
        // new 1 play give 3 plays and 10.0 s, and Big keeps only Apple Music's 5 plays.
        library.save(LibraryImportResult("spotify", listOf(PersonalListening("Gül Pembe", "Barış Manço", 1, 0.0))))
        assertEquals(listOf(PersonalListening("Gül Pembe", "Barış Manço", 3, 10.0), PersonalListening("Big", "X", 5)), library.tracks())

        val catalog = listOf(song("gul pembe|baris manco"), song("other").copy(playCount = 7))
        // Play counts come from the library: 3 for the song whose id is the folded title and
        // artist, and 0 for a song absent from it, replacing its 7.
        assertEquals(listOf(3L, 0L), library.personalize(catalog).map { it.playCount })
        assertEquals(emptyList<PersonalListening>(), PersonalMusicLibrary(context, "bob").tracks())
        // clear empties this owner's library.
        library.clear()
        assertEquals(emptyList<PersonalListening>(), library.tracks())
    }
}
