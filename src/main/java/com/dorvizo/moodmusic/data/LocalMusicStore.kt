/*
 * Persists one owner's latest mood result, result history, per-measurement song lists, exposure
 * events and song ratings as JSON strings in a private SharedPreferences file. Every reader
 * catches parse and validation failures and turns them into null, an empty collection or a skipped
 * row instead of throwing. Writes go through apply(), so they are asynchronous. saveGeneration is
 * the write path that combines two stores: it saves a song list, then appends an exposure event
 * while pruning old ones.
 */
package com.dorvizo.moodmusic.data

import android.content.Context
import android.content.SharedPreferences
import com.dorvizo.moodmusic.core.ArousalBand
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.ExposureEvent
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.MusicSelection
import com.dorvizo.moodmusic.core.SongMatch
import com.dorvizo.moodmusic.core.ValenceBand
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Local JSON records, kept in preferences named by a hash of the owner. */
class LocalMusicStore(context: Context, owner: String) {
    // Hex of the first 12 bytes of the owner's SHA-256 digest.
    private val suffix = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
    /**
     * Owners whose digests share the first 12 bytes share one file, and clear() wipes only this
     * file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("moodmusic_local_$suffix", Context.MODE_PRIVATE)

    /**
     * A missing key or a record that fails decodeResult's checks both yield null.
     */
    fun result(): MoodResult? = prefs.getString(RESULT_KEY, null)?.let { text -> runCatching { JSONObject(text).decodeResult() }.getOrNull() }
    fun saveResult(result: MoodResult) {
        val encoded = result.encode()
        // An older row with the same timestamp is replaced rather than duplicated. At most 99
        // older rows are kept before the new one is appended: 100 distinct stored rows filter to
        // 100, trim to 99, then grow back to 100.
        val retained = historyRows().filter { it.optString("at") != result.measuredAt.toString() }.takeLast(MAX_HISTORY - 1) + encoded
        // Result and history are written in one edit so they are applied together.
        prefs.edit().putString(RESULT_KEY, encoded.toString()).putString(HISTORY_KEY, JSONArray(retained).toString()).apply()
    }

    /**
     * decodeResult reads these same keys; it treats a missing or null emotion or body level as
     * absent.
     */
    private fun MoodResult.encode(): JSONObject = JSONObject()
        .put("title", title)
        .put("valence", valence.name)
        .put("arousal", arousal.name)
        .put("confidence", confidence)
        .put("explanation", JSONArray(explanation))
        .put("valenceScore", valenceScore)
        .put("arousalScore", arousalScore)
        .put("bodyContexts", JSONObject(bodyContexts))
        .put("emotion", reportedEmotion?.id)
        .put("body", bodyLevel)
        .put("at", measuredAt.toString())

    /** Newest first; rows that fail to decode are skipped. */
    fun history(): List<MoodResult> = historyRows().mapNotNull { runCatching { it.decodeResult() }.getOrNull() }.asReversed()

    /**
     * A missing key parses as an empty array, while a corrupt string or a non-object element
     * empties the whole history.
     */
    private fun historyRows(): List<JSONObject> = runCatching {
        JSONArray(prefs.getString(HISTORY_KEY, "[]")).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }.getOrDefault(emptyList())

    private fun JSONObject.decodeResult(): MoodResult {
        val valence = getDouble("valenceScore")
        val arousal = getDouble("arousalScore")
        val confidence = getDouble("confidence")
        // NaN fails the confidence range test too; any failure throws, and callers drop the
        // record.
        require(valence.isFinite() && valence in -1.0..1.0 && arousal.isFinite() && arousal in -1.0..1.0 && confidence in 0.0..1.0)
        // Optional body level; when present it must lie in 0..1.
        val body = if (has("body") && !isNull("body")) getDouble("body").also { require(it in 0.0..1.0) } else null
        // Unknown band names throw through valueOf, an unknown emotion id becomes null, and
        // individual body-context values outside 0..1 are dropped without rejecting the record.
        return MoodResult(
            title = getString("title"),
            valence = ValenceBand.valueOf(getString("valence")),
            arousal = ArousalBand.valueOf(getString("arousal")),
            confidence = confidence,
            explanation = getJSONArray("explanation").let { array -> (0 until array.length()).map { array.getString(it) } },
            valenceScore = valence,
            arousalScore = arousal,
            reportedEmotion = ManualEmotion.entries.firstOrNull { it.id == optString("emotion") },
            bodyLevel = body,
            measuredAt = Instant.parse(getString("at")),
            // Records without body contexts decode with an empty map.
            bodyContexts = optJSONObject("bodyContexts")?.let { contexts ->
                contexts.keys().asSequence()
                    .associateWith { contexts.getDouble(it) }
                    .filterValues { it.isFinite() && it in 0.0..1.0 }
            }.orEmpty()
        )
    }

    /**
     * A null artist becomes an empty string, so a null artist and an empty artist share one stored
     * list.
     */
    private fun sessionKey(selection: MusicSelection) = "${selection.goal.name}|${selection.analysis.name}|${selection.artist.orEmpty()}"

    /**
     * Returns null when nothing is stored, when the measurement differs, when there is no list for
     * this selection, or when any item is invalid.
     */
    fun session(measurement: String, key: MusicSelection, catalog: List<CatalogSong>): List<SongMatch>? = runCatching {
        val root = JSONObject(prefs.getString(SESSION_KEY, null) ?: return null)
        if (root.getString("measurement") != measurement) return null
        val array = root.getJSONObject("lists").optJSONArray(sessionKey(key)) ?: return null
        val songs = catalog.associateBy { it.id }
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // This return exits session itself, so one song id that is absent from the catalog
            // discards the whole list.
            val song = songs[item.getString("id")] ?: return null
            val score = item.getDouble("score")
            val energy = item.getDouble("energy")
            // Out-of-range values throw, and getOrNull turns that into null.
            require(score in 0.0..1.0 && energy in 0.0..1.0)
            SongMatch(song, score, energy, item.getBoolean("reviewed"))
        }
    }.getOrNull()

    /**
     * Any malformed entry makes the whole list empty.
     */
    fun exposures(): List<ExposureEvent> = runCatching {
        val array = JSONArray(prefs.getString(EXPOSURE_KEY, "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val recordings = item.getJSONArray("ids").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
            ExposureEvent(item.getLong("at"), recordings.toSet())
        }
    }.getOrDefault(emptyList())

    fun saveSession(measurement: String, key: MusicSelection, matches: List<SongMatch>) {
        // Missing or unparseable session JSON starts from an empty object.
        val root = runCatching { JSONObject(prefs.getString(SESSION_KEY, "{}")!!) }.getOrDefault(JSONObject())
        // A new measurement drops every list saved for the previous one; the same measurement
        // keeps lists for other selections.
        if (root.optString("measurement") != measurement) {
            root.put("measurement", measurement)
            root.put("lists", JSONObject())
        }
        // Replaces any earlier list stored for the same selection key.
        root.getJSONObject("lists").put(sessionKey(key), JSONArray(matches.map { JSONObject().put("id", it.song.id).put("score", it.score).put("energy", it.energy).put("reviewed", it.reviewed) }))
        prefs.edit().putString(SESSION_KEY, root.toString()).apply()
    }

    fun ratings(): Map<String, Int> = runCatching {
        val stored = JSONObject(prefs.getString(RATINGS_KEY, "{}")!!)
        // Values outside -1..1 are dropped, while a non-integer value throws and empties the map.
        stored.keys().asSequence().associateWith { stored.getInt(it) }.filterValues { it in -1..1 }
    }.getOrDefault(emptyMap())

    /** A value of 0 clears the recording's rating. */
    fun rate(recording: String, value: Int) {
        require(recording.isNotBlank() && value in -1..1)
        // Rebuilding from ratings() means previously invalid entries are discarded on every write.
        val rows = JSONObject(ratings())
        if (value == 0) rows.remove(recording) else rows.put(recording, value)
        prefs.edit().putString(RATINGS_KEY, rows.toString()).apply()
    }

    /** Saves the session and records its exposure; only exposures from the last seven days are kept. */
    fun saveGeneration(measurement: String, key: MusicSelection, matches: List<SongMatch>, now: Long = System.currentTimeMillis()) {
        saveSession(measurement, key, matches)
        // Events with an age from 0 to seven days survive, and future-dated ones with a negative
        // age are dropped. With now = 1,000,000,000, an event at 400,000,000 has an age of
        // 600,000,000 and is kept. At most 4,999 are kept so the total stays at 5,000 or fewer.
        val retained = exposures().filter { now - it.generatedAt in 0..EXPOSURE_WINDOW_MS }.takeLast(MAX_EXPOSURES - 1).toMutableList()
        // An empty match list still prunes old events but adds none.
        if (matches.isNotEmpty()) retained.add(ExposureEvent(now, matches.map { it.song.recordingKey }.toSet()))
        val array = retained.map { JSONObject().put("at", it.generatedAt).put("ids", JSONArray(it.recordings.toList())) }
        prefs.edit().putString(EXPOSURE_KEY, JSONArray(array).toString()).apply()
    }
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val RESULT_KEY = "result"
        const val HISTORY_KEY = "history"
        const val SESSION_KEY = "sessions"
        const val EXPOSURE_KEY = "exposures"
        const val RATINGS_KEY = "ratings"
        const val MAX_HISTORY = 100
        const val MAX_EXPOSURES = 5_000
        // Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        const val EXPOSURE_WINDOW_MS = 604_800_000L
    }
}
