/*
 * Reads a listening-history file from a content URI on the IO dispatcher and turns it into
 * LibraryImportResult rows for the given service key. ZIP input is detected by its two-byte
 * signature, and each supported entry is buffered and scanned again one level deeper. Text files
 * are chosen by name extension, decoded as UTF-8 with a leading BOM removed, and passed to the
 * JSON, CSV or HTML parser. One Budget, shared across the whole recursion, caps bytes and entries
 * and checks for cancellation. Rows with the same MusicCatalogRepository.identity of title and
 * artist are then merged by summing plays and seconds.
 */
package com.dorvizo.moodmusic.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Html
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses provider-exported listening history *on the device*.
 */
object MusicLibraryImport {
    /**
     * Counts entries across every nested archive in one import, directories and skipped entries
     * included.
     */
    private const val ENTRY_LIMIT = 2_000
    /**
     * Per-file cap of 33,554,432 bytes on anything read through bytes().
     */
    private const val FILE_LIMIT = 32 * 1024 * 1024
    /**
     * Cap of 268,435,456 bytes across the whole import, including entries that are only drained.
     */
    private const val TOTAL_LIMIT = 256L * 1024L * 1024L

    /**
     * Throws IllegalStateException when the URI cannot be opened, and IllegalArgumentException
     * when no rows match the service or a limit is exceeded.
     */
    suspend fun read(
        context: Context,
        uri: Uri,
        service: String
    ): LibraryImportResult = withContext(Dispatchers.IO) {
        // For non-ZIP input the extension of this name picks the parser. The provider display name
        // is tried first, then the last path segment. The "archive" fallback has no extension, so
        // a plain text file under that name yields nothing.
        val name = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment
            ?: "archive"
        // Captured so the Budget lambda can call ensureActive from inside the blocking read loop.
        // A cancelled import then stops between buffer reads.
        val token = coroutineContext
        val rows = mutableListOf<PersonalListening>()
        val budget = Budget(checkCancelled = { token.ensureActive() })
        context.contentResolver.openInputStream(uri)?.use { stream ->
            scan(stream, name, service, 0, budget, rows)
        } ?: error("Dosya açılamadı.")
        if (rows.isEmpty()) {
            throw IllegalArgumentException(
                "Bu dosyada seçtiğin servise ait müzik geçmişi bulunamadı. ZIP, JSON, CSV veya YouTube Music HTML geçmişini seç."
            )
        }
        // Example: two rows for one song with plays 1 and 1 and seconds 30.0 and 45.5 become one
        // row with plays 2 and seconds 75.5. Other fields come from the first row of the group.
        // Each parser caps plays at 1e9 and there are at most 500,000 rows, so the Long sum cannot
        // overflow before the cap is applied.
        val merged = rows.groupBy { MusicCatalogRepository.identity(it.title, it.artist) }.values.map { group ->
            group.first().copy(
                plays = group.sumOf { it.plays }.coerceAtMost(1_000_000_000L),
                seconds = group.sumOf { it.seconds }.coerceAtMost(1_000_000_000_000.0)
            )
        }
        LibraryImportResult(service, merged)
    }

    /**
     * Reads to end of stream in chunks. Each chunk counts toward this file and the shared total.
     * With retain false it drains the stream without storing it, which charges skipped entries
     * against the budget too.
     */
    private fun bytes(input: InputStream, budget: Budget, retain: Boolean = true): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var expanded = 0L
        while (true) {
            budget.checkCancelled()
            val count = input.read(buffer)
            if (count < 0) break
            expanded += count
            budget.bytes += count
            // The check runs after the chunk is counted. A file of exactly FILE_LIMIT bytes
            // passes, and one byte more throws.
            require(expanded <= FILE_LIMIT && budget.bytes <= TOTAL_LIMIT) {
                "Arşiv işleme sınırını aşıyor. Geçmiş dosyalarını bölerek seç."
            }
            if (retain) output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Depth is 0 for the picked file and grows by one for each ZIP level.
     */
    private fun scan(
        input: InputStream,
        name: String,
        service: String,
        depth: Int,
        budget: Budget,
        out: MutableList<PersonalListening>
    ) {
        // A supported entry inside a ZIP that is already two ZIPs deep is scanned at depth 3,
        // which aborts the import.
        require(depth <= 2) { "İç içe ZIP sayısı çok fazla." }
        // The wrap guarantees mark/reset support for peeking at the signature.
        val stream = if (input is BufferedInputStream) input else BufferedInputStream(input)
        // Peeks two bytes and resets, so ZipInputStream or the text path reads the stream from its
        // first byte. Empty or one-byte input takes the text path.
        stream.mark(4)
        val signature = ByteArray(2)
        val count = stream.read(signature)
        stream.reset()
        if (count == 2 && signature[0] == 'P'.code.toByte() && signature[1] == 'K'.code.toByte()) {
            ZipInputStream(stream).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // The counter lives in the shared budget, so nested archives add to the same
                    // 2,000 limit.
                    budget.entries += 1
                    require(budget.entries <= ENTRY_LIMIT) { "Arşivde çok fazla dosya var." }
                    if (entry.isDirectory) {
                        // Directory entries are still drained and charged.
                        bytes(zip, budget, retain = false)
                    } else {
                        // substringAfterLast returns the whole name when there is no dot. An entry
                        // named just "csv" is therefore treated as CSV.
                        val extension = entry.name.substringAfterLast('.').lowercase()
                        if (extension in setOf("json", "csv", "html", "htm", "zip")) {
                            // The entry is fully buffered and scanned again. This lets a nested
                            // ZIP be recognised by its signature, and the bytes have already been
                            // charged here.
                            scan(bytes(zip, budget).inputStream(), entry.name, service, depth + 1, budget, out)
                        } else bytes(zip, budget, retain = false)
                    }
                    zip.closeEntry()
                }
            }
            return
        }
        val suffix = name.substringAfterLast('.').lowercase()
        // Other file types are ignored silently, with no error.
        if (suffix !in setOf("json", "csv", "html", "htm")) return
        // An archive entry was already counted when it was read out of the archive.
        val text = (if (depth == 0) bytes(stream, budget) else stream.readBytes()).toString(Charsets.UTF_8).removePrefix("\uFEFF")
        // Both html and htm go to parseHTML.
        out.addAll(
            when (suffix) {
                "json" -> parseJSON(text, service)
                "csv" -> parseCSV(text, service)
                else -> parseHTML(text, service)
            }
        )
        // Checked after each file, against the total collected so far across all files.
        require(out.size <= 500_000) { "Geçmişte çok fazla kayıt var; dosyayı bölerek seç." }
    }

    /**
     * Expects a top-level JSON array. Malformed text or a top-level object gives an empty list,
     * and non-object elements are skipped.
     */
    internal fun parseJSON(text: String, service: String): List<PersonalListening> {
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                when (service) {
                    "spotify" -> {
                        // Keys are tried in order, so either export layout supplies the title and
                        // artist.
                        val title = item.value("master_metadata_track_name", "trackName", "title") ?: continue
                        val artist = item.value("master_metadata_album_artist_name", "artistName", "artist") ?: continue
                        // An explicit playCount is clamped. Otherwise a row with a track-name key
                        // counts as one play, and a row found only through "title" counts as zero.
                        val plays =
                            if (item.has("playCount")) item.optLong("playCount").coerceIn(0, 1_000_000_000)
                            else if (item.has("master_metadata_track_name") || item.has("trackName")) 1L else 0L
                        add(
                            PersonalListening(
                                title,
                                artist,
                                plays,
                                item.optDouble("ms_played", item.optDouble("msPlayed", 0.0))
                                    .div(1000)
                                    .takeIf { abs(it) <= Double.MAX_VALUE && it >= 0 }
                                    ?: 0.0,
                                null,
                                item.value("spotify_track_uri")
                            )
                        )
                    }
                    "youtube" -> {
                        val link = item.value("titleUrl") ?: continue
                        // Only history entries whose link has the music watch prefix are kept.
                        if (!link.startsWith("https://music.youtube.com/watch?")) continue
                        // "Watched Song" becomes "Song", and the Turkish prefix is handled the
                        // same way.
                        val title = item.value("title")
                            ?.removePrefix("Watched ")
                            ?.removePrefix("İzlenen: ")
                            ?: continue
                        // The artist comes from the first subtitle, so "Band - Topic" becomes
                        // "Band". A blank artist skips the entry.
                        val artist = item.optJSONArray("subtitles")
                            ?.optJSONObject(0)
                            ?.optString("name")
                            ?.removeSuffix(" - Topic")
                            ?.takeIf { it.isNotBlank() }
                            ?: continue
                        add(PersonalListening(title, artist, 1, 0.0, null, link))
                    }
                    else -> {
                        // For any other service key, plays default to 0, there is no duration, and
                        // the ISRC fills the fifth argument.
                        val title = item.value("title", "trackName") ?: continue
                        val artist = item.value("artist", "artistName") ?: continue
                        add(
                            PersonalListening(
                                title,
                                artist,
                                item.optLong("playCount", 0).coerceIn(0, 1_000_000_000),
                                0.0,
                                item.value("isrc")
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns the first key whose string is neither blank nor the literal text "null", which
     * optString yields for JSON null.
     */
    private fun JSONObject.value(vararg keys: String): String? = keys
        .asSequence()
        .mapNotNull { key -> optString(key).takeIf { it.isNotBlank() && it != "null" } }
        .firstOrNull()

    /**
     * Needs a header row plus at least one data row.
     */
    internal fun parseCSV(text: String, service: String): List<PersonalListening> {
        val rows = csvRows(text)
        if (rows.size < 2) return emptyList()
        // "Track Name" becomes "trackname". Unicode letters survive, so "Parça Adı" becomes
        // "parçaadı".
        val headings = rows.first().map { it.trim().lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "") }
        // Returns the index of the first alias present among the headings.
        fun column(vararg names: String) = names.firstNotNullOfOrNull { name ->
            headings.indexOf(name).takeIf { it >= 0 }
        }

        val titleIndex = column("title", "trackname", "songname", "song", "şarkı", "parçaadı")
        val artistIndex = column("artist", "artistname", "artists", "sanatçı", "sanatçıadı")
        val descriptionIndex = column("trackdescription")
        val mediaIndex = column("mediatype")
        val playIndex = column("playcount", "plays")
        val durationIndex = column("playdurationmilliseconds")
        val isrcIndex = column("isrc")
        // Both a title and an artist column are required. The exception is the service key in the
        // condition, where a description column is enough.
        if ((titleIndex == null || artistIndex == null) && !(service == "appleMusic" && descriptionIndex != null)) {
            return emptyList()
        }
        return rows.drop(1).mapNotNull { row ->
            fun value(index: Int?) = index?.let { row.getOrNull(it)?.trim()?.ifEmpty { null } }
            // When a media-type column exists, any row whose type is not audio, song or music is
            // dropped. Empty cells are dropped as well.
            if (mediaIndex != null) {
                val media = value(mediaIndex)?.lowercase()
                if (media !in setOf("audio", "song", "music")) return@mapNotNull null
            }
            // Splits on the first " - ", so "A - B - C" gives artist "A" and title "B - C".
            // Dedicated title and artist columns take precedence.
            val description = value(descriptionIndex)?.split(" - ", limit = 2)
            val title = value(titleIndex) ?: description?.getOrNull(1) ?: return@mapNotNull null
            val artist = value(artistIndex) ?: description?.getOrNull(0) ?: return@mapNotNull null
            // "3.9" truncates to 3 plays. A missing count means one play when a description column
            // exists, and zero otherwise.
            PersonalListening(
                title,
                artist,
                (value(playIndex)
                    ?.toDoubleOrNull()
                    ?.toLong()
                    ?: if (descriptionIndex != null) 1L else 0L)
                    .coerceIn(0, 1_000_000_000),
                value(durationIndex)
                    ?.toDoubleOrNull()
                    ?.takeIf { abs(it) <= Double.MAX_VALUE }
                    ?.div(1000)
                    ?.coerceIn(0.0, 1_000_000_000_000.0)
                    ?: 0.0,
                value(isrcIndex)
            )
        }
    }

    internal fun csvRows(text: String): List<List<String>> {
        // Only the first line decides between tab and comma as the delimiter.
        val delimiter = if (text.lineSequence().firstOrNull()?.contains('\t') == true) '\t' else ','
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                // Inside quotes, a doubled quote yields one literal quote and skips the second
                // character.
                char == '"' && quoted && index + 1 < text.length && text[index + 1] == '"' -> {
                    cell.append('"')
                    index++
                }
                // A quote toggles quoting even mid-cell, so a"b,c"d reads as the single cell
                // ab,cd.
                char == '"' -> quoted = !quoted
                char == delimiter && !quoted -> {
                    row += cell.toString()
                    cell.clear()
                }
                (char == '\n' || char == '\r') && !quoted -> {
                    // CRLF counts as one break, and a lone CR also ends the row.
                    if (char == '\r' && index + 1 < text.length && text[index + 1] == '\n') index++
                    row += cell.toString()
                    cell.clear()
                    // Rows whose cells are all blank are skipped, so empty lines add nothing.
                    if (row.any { it.isNotBlank() }) rows += row
                    row = mutableListOf()
                }
                else -> cell.append(char)
            }
            index++
        }
        require(!quoted) { "CSV dosyasındaki tırnaklar kapanmamış." }
        // Flushes a last row that has no trailing newline.
        row += cell.toString()
        if (row.any { it.isNotBlank() }) rows += row
        return rows
    }

    internal fun parseHTML(text: String, service: String): List<PersonalListening> {
        // Only this one service key produces rows from HTML.
        if (service != "youtube") return emptyList()
        // The lazy match stops at the first closing div followed by another closing div, so deeper
        // nesting cuts the block there.
        val block = Regex("(?is)<div[^>]+class=\"[^\"]*outer-cell[^\"]*\"[^>]*>(.*?)</div>\\s*</div>")
        val anchors = Regex("(?is)<a[^>]+href=\"([^\"]+)\"[^>]*>(.*?)</a>")
        // Decodes entities in both href and link text, so prefix checks compare decoded URLs.
        fun htmlText(value: String) = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        return block.findAll(text).mapNotNull { match ->
            val links = anchors.findAll(match.groupValues[1]).map {
                htmlText(it.groupValues[1]) to htmlText(it.groupValues[2])
            }.toList()
            // The first watch link gives the title and link, and the first channel-style link
            // gives the artist. A block missing either one is skipped.
            val track = links.firstOrNull { it.first.startsWith("https://music.youtube.com/watch?") } ?: return@mapNotNull null
            val artist = links.firstOrNull {
                it.first.startsWith("https://www.youtube.com/channel/") ||
                    it.first.startsWith("https://www.youtube.com/@") ||
                    it.first.startsWith("https://youtube.com/channel/")
            }?.second ?: return@mapNotNull null
            PersonalListening(track.second, artist.removeSuffix(" - Topic"), 1, 0.0, null, track.first)
        }.toList()
    }

    /**
     * One instance per read call, mutated in place by scan and bytes throughout the recursion.
     */
    private class Budget(
        var bytes: Long = 0,
        var entries: Int = 0,
        val checkCancelled: () -> Unit
    )
}
