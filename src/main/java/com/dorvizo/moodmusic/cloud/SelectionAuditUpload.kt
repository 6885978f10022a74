/*
 * Builds JSON audit records of playlist selections, queues them per owner in SharedPreferences,
 * and uploads them to Firestore under that owner's diagnostics collection. Both enqueue and flush
 * first call allowed(), which passes only when the signed-in Firebase user is the owner and
 * required cloud storage has been accepted. The queue is one JSON array string under "queue":
 * enqueue appends to it, and flush removes each entry after its upload completes. Flushes run
 * under one mutex shared by every instance.
 */
package com.dorvizo.moodmusic.cloud

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.dorvizo.moodmusic.core.CatalogMusicEngine
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.ExposureHistory
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.MusicAnalysis
import com.dorvizo.moodmusic.core.MusicSelection
import com.dorvizo.moodmusic.core.SongMatch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.Date
import java.util.UUID

class SelectionAuditUpload(
    private val context: Context,
    private val owner: String,
) {
    // Per-owner preferences file, named by a short hex prefix of the owner's SHA-256 hash.
    private val key = MessageDigest.getInstance("SHA-256")
        .digest(owner.toByteArray())
        .take(12).joinToString("") { "%02x".format(it) }
    /**
     * The 12 digest bytes become 24 hex characters, so different owners get separate files.
     */
    private val prefs = context.getSharedPreferences("moodmusic_audits_$key", Context.MODE_PRIVATE)

    private fun allowed(): Boolean {
        // With no user signed in, or a different uid, nothing is queued or uploaded for this
        // owner.
        val user = FirebaseAuth.getInstance().currentUser ?: return false
        return user.uid == owner && CloudHealthSync(context, user).requiredCloudStorageAccepted
    }

    fun enqueue(
        result: MoodResult,
        selection: MusicSelection,
        matches: List<SongMatch>,
        catalog: List<CatalogSong>,
        history: ExposureHistory,
        refresh: Boolean,
    ) {
        // A disallowed call drops the audit outright rather than deferring it.
        if (!allowed()) return
        val target = CatalogMusicEngine.target(result, selection.goal)
        // The random id later becomes the Firestore document id, so uploading the same row twice
        // overwrites one document.
        val audit = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("createdAt", Instant.now().toString())
            .put("measurementID", result.measuredAt.toString())
            .put("goal", selection.goal.name.lowercase())
            .put("analysisMode", if (selection.analysis == MusicAnalysis.LYRICS) "lyricsOnly" else "audioAndLyrics")
            .put("frequency", "mixed")
            .put("targetEnergy", target.energy)
            .put("targetValence", target.valence)
            .put("generation", JSONObject()
                .put("reason", if (refresh) "user_refresh" else "new_measurement_or_initial_session")
                .put("catalogCount", catalog.size)
                .put("catalogSource", "android_local_catalog")
                .put("threeAxisUsableCount", catalog.count { it.review?.valid == true }))
            .put("matches", JSONArray(matches.map { match ->
                JSONObject()
                    .put("trackID", match.song.id)
                    .put("title", match.song.title)
                    .put("artist", match.song.artist)
                    .put("matchScore", match.score)
                    .put("analysisConfidence", match.song.confidence)
                    .put("energyFit", match.fit?.energy)
                    .put("bodyFit", match.fit?.body)
                    .put("ranking", JSONObject()
                        .put("policyVersion", "android-evidence-ceilings-v6")
                        .put("threeAxisApplied", match.reviewed)
                        .put("priorSevenDayAppearances", history.counts[match.song.recordingKey] ?: 0))
            }))
        // Keep at most 100 pending audits, dropping the oldest.
        val updated = rows().takeLast(99) + audit
        // With 99 or more rows queued, takeLast keeps the newest 99, and appending gives 100.
        prefs.edit().putString("queue", JSONArray(updated).toString()).commit()
    }

    /**
     * Any parse failure yields an empty list, so a corrupt queue reads as empty and the next
     * enqueue replaces it.
     */
    private fun rows(): List<JSONObject> = runCatching {
        val json = JSONArray(prefs.getString("queue", "[]"))
        List(json.length()) { json.getJSONObject(it) }
    }.getOrDefault(emptyList())

    /**
     * Uploads run one at a time; if an await throws, the exception propagates and the rows not yet
     * removed stay queued for a later flush.
     */
    suspend fun flush() {
        mutex.withLock {
            if (!allowed()) return
            // The list is read once here, but each removal re-reads the queue. Audits enqueued
            // during a flush are therefore kept for the next pass.
            rows().forEach { payload ->
                if (!allowed()) return
                FirebaseFirestore.getInstance().collection("users").document(owner)
                    .collection("diagnostics").document(payload.getString("id"))
                    .set(mapOf(
                        "timestamp" to Date.from(Instant.parse(payload.getString("createdAt"))),
                        "code" to "android.playlist.selection_audit",
                        "source" to "Android",
                        "subsystem" to "playlist",
                        "playlistAuditJSON" to payload.toString(),
                        "schemaVersion" to 3,
                    ))
                    .await()
                // Remove the uploaded audit from the queue.
                prefs.edit().putString("queue",
                    JSONArray(rows().filterNot { it.getString("id") == payload.getString("id") }).toString()
                ).commit()
            }
        }
    }

    /**
     * Clearing also discards every pending, unuploaded audit.
     */
    fun clear() { prefs.edit().clear().commit() }

    internal fun pendingCount(): Int = rows().size
    companion object { private val mutex = Mutex() }
}
