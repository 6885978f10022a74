/*
 * Runs MusicLibraryImport under Robolectric against listening-history exports in JSON, CSV, HTML
 * and ZIP form. read registers the bytes under a content URI on the shadow content resolver and
 * calls the suspending importer through runBlocking, so each test enters through a URI as the app
 * does. zip builds archives in memory, including nested archives and entries of a chosen size, to
 * reach the importer's depth, entry-count and size limits. Import failures surface as
 * IllegalArgumentException, and the tests check the message prefix.
 */
package com.dorvizo.moodmusic.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LibraryImportTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Each call registers its own URI under the given name, so tests control the file name and
     * extension the importer sees.
     */
    private fun read(name: String, bytes: ByteArray, service: String = "spotify"): LibraryImportResult {
        val uri = Uri.parse("content://import/$name")
        shadowOf(context.contentResolver).registerInputStream(uri, bytes.inputStream())
        return runBlocking { MusicLibraryImport.read(context, uri, service) }
    }

    private fun zip(vararg entries: Pair<String, Any?>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                // Bytes and text are written as they are, and null leaves an empty entry for
                // directory names. An Int writes that many zero bytes in 1 MiB chunks plus a
                // remainder, so large entries need no large array.
                when (content) {
                    is ByteArray -> zip.write(content)
                    is String -> zip.write(content.toByteArray())
                    is Int -> ByteArray(1 shl 20).let { chunk -> repeat(content / chunk.size) { zip.write(chunk) }; zip.write(chunk, 0, content % chunk.size) }
                }
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /**
     * Returns the failure message; the non-null assertion fails the test if the exception has
     * none.
     */
    private fun failure(bytes: ByteArray, name: String = "a.zip", service: String = "spotify") =
        assertThrows(IllegalArgumentException::class.java) { read(name, bytes, service) }.message!!

    @Test
    fun spotifyJsonUsesFallbackKeysAndCountsPlays() {
        // Extended-history keys are read first, then trackName and artistName, then title and
        // artist, and a null value falls back to the next key.
        val rows = MusicLibraryImport.parseJSON("""[
            {"master_metadata_track_name":"Gül Pembe","master_metadata_album_artist_name":"Barış Manço","ms_played":61000,"spotify_track_uri":"spotify:track:1"},
            {"trackName":"B","artistName":"Y","msPlayed":2000,"playCount":5},
            {"title":"C","artist":"Z"},
            {"trackName":"D","master_metadata_album_artist_name":null,"artistName":"W","ms_played":-5},
            {"trackName":"E"}, {"trackName":"  ","artistName":"V"}, 5]""", "spotify")
        // ms_played 61000 becomes 61.0 seconds with one play, and playCount overrides that
        // default. A row with no play time gets 0 plays, while a negative duration still gives 1
        // play. Rows without an artist, with a blank title or that are not objects are dropped.
        assertEquals(listOf(PersonalListening("Gül Pembe", "Barış Manço", 1, 61.0, null, "spotify:track:1"),
            PersonalListening("B", "Y", 5, 2.0), PersonalListening("C", "Z", 0), PersonalListening("D", "W", 1)), rows)
        // A top-level object instead of an array yields no rows.
        assertEquals(emptyList<PersonalListening>(), MusicLibraryImport.parseJSON("{}", "spotify"))
    }

    @Test
    fun youTubeJsonKeepsOnlyMusicWatchLinksAndOtherServicesReadPlainKeys() {
        // For YouTube only music.youtube.com watch links count. The leading "Watched " or
        // localized prefix is stripped from the title, and " - Topic" is stripped from the
        // channel. An entry without subtitles is skipped.
        val rows = MusicLibraryImport.parseJSON("""[
            {"title":"Watched Song A","titleUrl":"https://music.youtube.com/watch?v=a","subtitles":[{"name":"Artist A - Topic"}]},
            {"title":"İzlenen: Song B","titleUrl":"https://music.youtube.com/watch?v=b","subtitles":[{"name":"B"}]},
            {"title":"Watched Video","titleUrl":"https://www.youtube.com/watch?v=c","subtitles":[{"name":"C"}]},
            {"title":"Watched Lonely","titleUrl":"https://music.youtube.com/watch?v=d"}]""", "youtube")
        assertEquals(listOf(PersonalListening("Song A", "Artist A", 1, 0.0, null, "https://music.youtube.com/watch?v=a"),
            PersonalListening("Song B", "B", 1, 0.0, null, "https://music.youtube.com/watch?v=b")), rows)
        // Other services read the plain keys, keep the isrc and skip a row that has no artist.
        assertEquals(listOf(PersonalListening("T", "A", 3, 0.0, "US1")),
            MusicLibraryImport.parseJSON("""[{"trackName":"T","artistName":"A","playCount":3,"isrc":"US1"},{"title":"N"}]""", "appleMusic"))
    }

    @Test
    fun csvHandlesQuotesHeadingsDelimitersAndMediaTypes() {
        // Quoted cells may hold commas, doubled quotes and line breaks. An all-empty row and a row
        // without an artist are dropped, and a non-numeric play count gives 0.
        val quoted = "Track Name,Artist Name,Play Count,Play Duration Milliseconds,ISRC\r\n" +
            "\"Hello, World\",\"Say \"\"Hi\"\"\",3,30000,US1\r\n,,,,\r\nOnly,,1,,\n\"Multi\nLine\",A,x,,\n"
        assertEquals(listOf(PersonalListening("Hello, World", "Say \"Hi\"", 3, 30.0, "US1"), PersonalListening("Multi\nLine", "A", 0)),
            MusicLibraryImport.parseCSV(quoted, "spotify"))
        // Tab-separated input and localized headings are recognized. 2.9 plays truncate to 2, and
        // rows whose Media Type is Video or empty are dropped.
        val tabbed = "Şarkı\tSanatçı\tMedia Type\tPlays\nA,1\tX\tAudio\t2.9\nB\tY\tVideo\t1\nC\tZ\t\t1\n"
        assertEquals(listOf(PersonalListening("A,1", "X", 2)), MusicLibraryImport.parseCSV(tabbed, "appleMusic"))
        // For Apple Music a Track Description splits at the first " - " into artist and title. A
        // row without that separator is dropped, and 1000 ms becomes 1.0 s. Spotify does not read
        // this column.
        val described = "Track Description,Play Duration Milliseconds\nArtist - Title - Live,1000\nNoSeparator,5\n"
        assertEquals(listOf(PersonalListening("Title - Live", "Artist", 1, 1.0)), MusicLibraryImport.parseCSV(described, "appleMusic"))
        assertEquals(emptyList<PersonalListening>(), MusicLibraryImport.parseCSV(described, "spotify"))
        // A header with no data rows gives an empty list, while an unclosed quote throws.
        assertEquals(emptyList<PersonalListening>(), MusicLibraryImport.parseCSV("Title,Artist\n", "spotify"))
        assertThrows(IllegalArgumentException::class.java) { MusicLibraryImport.parseCSV("Title,Artist\n\"A,B\n", "spotify") }
    }

    @Test
    fun youTubeHtmlNeedsAMusicLinkAndAChannel() {
        // Entities are decoded in both link text and href. The first cell is the only one with
        // both a music watch link and a channel link.
        val html = """
            <div class="outer-cell x"><div>Watched <a href="https://music.youtube.com/watch?v=a&amp;t=1">Rock &amp; Roll</a><a href="https://www.youtube.com/@b">Band - Topic</a></div></div>
            <div class="outer-cell"><div><a href="https://www.youtube.com/watch?v=b">Video</a><a href="https://www.youtube.com/channel/c">Vlog</a></div></div>
            <div class="outer-cell"><div><a href="https://music.youtube.com/watch?v=c">No channel</a></div></div>"""
        assertEquals(listOf(PersonalListening("Rock & Roll", "Band", 1, 0.0, null, "https://music.youtube.com/watch?v=a&t=1")),
            MusicLibraryImport.parseHTML(html, "youtube"))
        // HTML gives no rows for services other than YouTube.
        assertEquals(emptyList<PersonalListening>(), MusicLibraryImport.parseHTML(html, "spotify"))
    }

    @Test
    fun zipArchivesAreScannedRecursivelyAndRowsMergeByIdentity() {
        val inner = zip("more.csv" to "Title,Artist,Plays\nGUL PEMBE!,baris manco,4\nOther,X,1\n")
        // The .bin name does not stop the content being read as a ZIP. Directory entries and the
        // .txt file are skipped, while the BOM-prefixed JSON and the nested ZIP are read. Rows
        // whose title and artist match after case, accent and punctuation folding merge into 1 + 4
        // = 5 plays under the accented spelling.
        val archive = zip("Spotify/" to null,
            "Spotify/StreamingHistory0.json" to "\uFEFF[{\"trackName\":\"Gül Pembe\",\"artistName\":\"Barış Manço\",\"msPlayed\":1000}]",
            "Spotify/notes.txt" to "[{\"trackName\":\"Skipped\",\"artistName\":\"Q\"}]", "nested.zip" to inner)
        assertEquals(LibraryImportResult("spotify", listOf(PersonalListening("Gül Pembe", "Barış Manço", 5, 1.0),
            PersonalListening("Other", "X", 1))), read("export.bin", archive))
        // A bare JSON file is read on its own through its .json name.
        assertEquals(listOf(PersonalListening("T", "A", 1)), read("history.json", "[{\"trackName\":\"T\",\"artistName\":\"A\"}]".toByteArray()).tracks)
    }

    @Test
    fun importLimitsAndEmptyResultsFail() {
        val json = "[{\"trackName\":\"T\",\"artistName\":\"A\"}]"
        // Two levels of nested ZIP fail, while the single level just below is read.
        assertTrue(failure(zip("1.zip" to zip("2.zip" to zip("x.json" to json)))).startsWith("İç içe ZIP"))
        read("ok.zip", zip("1.zip" to zip("x.json" to json)))
        // 2,001 entries exceed the entry-count limit.
        assertTrue(failure(zip(*Array(2_001) { "e$it/" to null })).startsWith("Arşivde çok fazla dosya"))
        // A single entry just over 32 MiB fails.
        assertTrue(failure(zip("big.bin" to 32 * 1024 * 1024 + 1)).startsWith("Arşiv işleme sınırını aşıyor"))
        // Nine 30 MiB entries, each under the single-entry size, fail together at 270 MiB.
        assertTrue(failure(zip(*Array(9) { "part$it.bin" to 30 * 1024 * 1024 })).startsWith("Arşiv işleme sınırını aşıyor"))
        // Spotify-shaped JSON read for YouTube and a .txt file both yield no rows, and an empty
        // import fails.
        assertTrue(failure(json.toByteArray(), "history.json", service = "youtube").startsWith("Bu dosyada"))
        assertTrue(failure(json.toByteArray(), "history.txt").startsWith("Bu dosyada"))
    }
}
