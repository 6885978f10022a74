/*
 * Flattens a nullable MoodResult into an eleven-slot list for Compose saved state and rebuilds it,
 * so a measured mood survives recreation. A null result saves as an empty list, which restore
 * rejects by size and turns back into null. Any failed cast, enum lookup or timestamp parse also
 * gives null through runCatching instead of a crash. The slot order in save must match the indices
 * read in restore.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.dorvizo.moodmusic.core.ArousalBand
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.ValenceBand
import java.time.Instant

val MoodResultSaver: Saver<MoodResult?, Any> = listSaver(
    save = { result ->
        if (result == null) emptyList() else listOf(
            result.title,
            result.valence.name,
            result.arousal.name,
            result.confidence,
            ArrayList(result.explanation),
            result.valenceScore,
            result.arousalScore,
            result.reportedEmotion?.id.orEmpty(),
            // -1.0 marks a missing body level; restore only accepts values in 0..1
            result.bodyLevel ?: -1.0,
            result.measuredAt.toString(),
            HashMap(result.bodyContexts)
        )
    },
    restore = { values ->
        runCatching {
            // Older saved states have no body contexts entry
            if (values.size !in 10..11) return@runCatching null
            // Bad context entries are dropped one by one instead of failing the whole restore; for
            // example {"walk" to 1.4} restores as an empty map.
            val bodyContexts = if (values.size == 11) {
                (values[10] as Map<*, *>)
                    .mapNotNull { (key, value) ->
                        val name = key as? String
                        // A value stored as any type other than Double is treated as invalid and
                        // skipped.
                        val level = value as? Double
                        if (name != null && level != null && level.isFinite() && level in 0.0..1.0) {
                            name to level
                        } else {
                            null
                        }
                    }
                    .toMap()
            } else {
                // A ten-slot list restores with no body contexts.
                emptyMap()
            }
            // Hard casts here throw on a slot of the wrong type, and runCatching turns that into a
            // null result.
            MoodResult(
                title = values[0] as String,
                valence = ValenceBand.valueOf(values[1] as String),
                arousal = ArousalBand.valueOf(values[2] as String),
                confidence = values[3] as Double,
                explanation = (values[4] as List<*>).filterIsInstance<String>(),
                valenceScore = values[5] as Double,
                arousalScore = values[6] as Double,
                reportedEmotion = ManualEmotion.entries.firstOrNull { it.id == values[7] },
                bodyLevel = (values[8] as Double).takeIf { it in 0.0..1.0 },
                measuredAt = Instant.parse(values[9] as String),
                bodyContexts = bodyContexts
            )
        }.getOrNull()
    }
)
