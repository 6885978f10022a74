/*
 * Keeps a user's imported listening history on the device, in one SharedPreferences file per
 * owner. save() stores one service's import under that service's name, then rebuilds the merged
 * "tracks" list from the rows of all three services. tracks() reads that merged list back, and
 * personalize() copies its play counts onto catalog songs by identity key. clear() wipes the
 * owner's file.
 */
package com.dorvizo.moodmusic.data

import android.content.Context
import com.dorvizo.moodmusic.core.CatalogSong
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PersonalMusicLibrary(context: Context, val owner: String) {
    // Per-owner preferences file, named by a truncated SHA-256 of the owner.
    private val key = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
        .take(12)
        .joinToString("") { "%02x".format(it) }

    private val prefs = context.getSharedPreferences("moodmusic_library_$key", Context.MODE_PRIVATE)

    /**
     * Any parse failure returns an empty list instead of throwing. A missing seconds value reads
     * as NaN from optDouble, and an empty isrc becomes null.
     */
    fun tracks(): List<PersonalListening> = runCatching {
        val array = JSONArray(prefs.getString("tracks", "[]"))
        List(array.length()) { index ->
            val row = array.getJSONObject(index)
            PersonalListening(
                title = row.getString("title"),
                artist = row.getString("artist"),
                plays = row.getLong("plays"),
                seconds = row.optDouble("seconds"),
                isrc = row.optString("isrc").ifBlank { null }
            )
        }
    }.getOrDefault(emptyList())

    fun save(result: LibraryImportResult) {
        // A null isrc is stored as an empty string, which tracks() turns back into null.
        val replacement = JSONArray(result.tracks.map { item ->
            JSONObject()
                .put("title", item.title)
                .put("artist", item.artist)
                .put("plays", item.plays)
                .put("seconds", item.seconds)
                .put("isrc", item.isrc.orEmpty())
        })
        // The importing service's new rows replace its stored rows, and the other two services are
        // re-read. Rows with the same identity merge: the first row in spotify, appleMusic,
        // youtube order supplies title, artist and isrc, and plays and seconds are summed and
        // capped. For example, 3 Spotify plays and 5 YouTube plays of one song give 8.
        val merged = listOf("spotify", "appleMusic", "youtube")
            .flatMap { service ->
                val values = if (service == result.service) replacement else JSONArray(prefs.getString(service, "[]"))
                (0 until values.length()).map { values.getJSONObject(it) }
            }
            .groupBy { MusicCatalogRepository.identity(it.getString("title"), it.getString("artist")) }
            .values
            .map { rows ->
                JSONObject(rows.first().toString())
                    .put("plays", rows.sumOf { it.getLong("plays") }.coerceAtMost(1_000_000_000L))
                    .put("seconds", rows.sumOf { it.optDouble("seconds") }.coerceAtMost(1_000_000_000_000.0))
            }
        // The raw rows, the merged list and the revision go in one edit. commit writes
        // synchronously and returns false on failure, and check then throws.
        check(
            prefs.edit()
                .putString(result.service, replacement.toString())
                .putString("tracks", JSONArray(merged).toString())
                .putLong("revision", System.currentTimeMillis())
                .commit()
        ) { "Geçmiş cihazda kaydedilemedi." }
    }

    /**
     * Catalog ids are looked up as identity keys, so a song whose id differs from its identity
     * string gets a playCount of 0.
     */
    fun personalize(catalog: List<CatalogSong>): List<CatalogSong> {
        val personal = tracks().associateBy { MusicCatalogRepository.identity(it.title, it.artist) }
        return catalog.map { item ->
            item.copy(playCount = personal[item.id]?.plays ?: 0)
        }
    }

    fun clear() {
        // Removes every service's rows, the merged list and the revision; the result of commit is
        // ignored.
        prefs.edit().clear().commit()
    }
}
