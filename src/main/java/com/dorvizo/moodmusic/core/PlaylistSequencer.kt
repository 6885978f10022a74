/*
 * Picks up to limit candidates in a greedy loop. Each step narrows the unused pool by score, an
 * optional energy curve, an artist cap and artist spacing, then takes the highest adjusted score.
 * Per-artist usage counts, the recent artist list and the result so far carry across steps, so
 * each pick shapes the next. Deferred IDs are used only once no other candidate remains.
 */
package com.dorvizo.moodmusic.core

import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.ceil

object PlaylistSequencer {
    fun sequence(
        candidates: List<PlaylistCandidate>,
        target: Double,
        activation: Double,
        fatigue: Double,
        gradual: Boolean,
        variation: Map<String, Double> = emptyMap(),
        limit: Int = 25,
        deferredIDs: Set<String> = emptySet()
    ): List<PlaylistCandidate> {
        if (limit <= 0) return emptyList()
        // Duplicate ids keep their first occurrence, and that position later breaks ties toward
        // earlier input.
        val remaining = candidates.distinctBy { it.id }.toMutableList()
        val count = minOf(limit, remaining.size)
        val originalIndex = remaining.mapIndexed { index, candidate -> candidate.id to index }.toMap()
        val result = mutableListOf<PlaylistCandidate>()
        val usage = mutableMapOf<String, Int>()
        val recent = mutableListOf<String>()
        val goal = target.coerceIn(0.0, 1.0)
        // A journey needs at least three picks. Fatigue of 0.62 or more holds the start within
        // 0.12 of the goal, otherwise 0.3; e.g. goal 0.8, activation 0.2 and radius 0.3 give start
        // 0.5.
        val activeJourney = gradual && count >= 3
        val journeyRadius = if (fatigue >= 0.62) 0.12 else 0.3
        val start = if (activeJourney) activation.coerceIn((goal - journeyRadius)..(goal + journeyRadius)) else goal

        (0 until count).forEach { position ->
            val eligible = remaining.filter { it.id !in deferredIDs }.ifEmpty { remaining }
            if (eligible.isEmpty()) return result
            val best = eligible.maxOf { it.score }
            // Only candidates within 0.10 of the best raw score compete.
            var pool = eligible.filter { it.score >= best - 0.10 }
            // Smoothstep easing of the energy curve from the start toward the goal.
            val progress = minOf(1.0, position / maxOf(1.0, (count - 1) * 0.75))
            val stage = progress * progress * (3.0 - 2.0 * progress)
            val expected = start + (goal - start) * stage

            if (activeJourney) {
                val nearestStage = pool.minOf { abs(it.energy - expected) }
                // Keeps energies within 0.08 of the closest match to the curve.
                pool = pool.filter { abs(it.energy - expected) <= nearestStage + 0.08 }
                result.lastOrNull()?.let { previous ->
                    val continuous = pool.filter {
                        // Rejects steps moving more than 0.03 against the direction of travel,
                        // unless that would empty the pool.
                        if (goal >= start) it.energy >= previous.energy - 0.03 else it.energy <= previous.energy + 0.03
                    }
                    if (continuous.isNotEmpty()) pool = continuous
                }
            }

            val artistCount = pool.map { artistKey(it.artist) }.filter { it.isNotEmpty() }.toSet().size
            // The cap divides the list length by at most 8 distinct pooled artists, with a floor
            // of 2; e.g. count 25 with 4 artists gives 7. Blank artist keys are never capped.
            val cap = maxOf(2, ceil(count.toDouble() / maxOf(1, minOf(8, artistCount))).toInt())
            val balanced = pool.filter { candidate ->
                val key = artistKey(candidate.artist)
                key.isEmpty() || (usage[key] ?: 0) < cap
            }
            if (balanced.isNotEmpty()) pool = balanced
            // Avoids the same artist twice in a row unless every pooled candidate shares it.
            recent.lastOrNull()?.let { latest ->
                val spaced = pool.filter { artistKey(it.artist) != latest }
                if (spaced.isNotEmpty()) pool = spaced
            }

            fun adjusted(candidate: PlaylistCandidate): Double {
                val key = artistKey(candidate.artist)
                // Each earlier use costs 0.035, and being among the last two artists costs another
                // 0.025.
                val variety = if (key.isEmpty()) 0.0 else (usage[key] ?: 0) * 0.035 + if (key in recent.takeLast(2)) 0.025 else 0.0
                val journey = if (activeJourney) abs(candidate.energy - expected) * 0.40 else 0.0
                val transition = result.lastOrNull()?.let {
                    if (activeJourney) abs(it.energy - candidate.energy) * 0.08 else 0.0
                } ?: 0.0
                // Input position scales to a penalty of at most 0.025, so near ties favor earlier
                // candidates.
                val order = (originalIndex[candidate.id] ?: 0).toDouble() / maxOf(1, candidates.size)
                return candidate.score + (variation[candidate.id] ?: 0.0) - variety - journey - transition - order * 0.025
            }

            val next = pool.maxByOrNull(::adjusted) ?: return result
            remaining.remove(next)
            result += next
            val nextKey = artistKey(next.artist)
            // A blank artist clears spacing history and is never counted toward the cap.
            if (nextKey.isEmpty()) recent.clear()
            else {
                usage[nextKey] = (usage[nextKey] ?: 0) + 1
                recent += nextKey
            }
        }
        return result
    }

    private fun artistKey(artist: String): String = Normalizer
        .normalize(artist, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase()
        .trim()
        .replace("\\s+".toRegex(), " ")
}
