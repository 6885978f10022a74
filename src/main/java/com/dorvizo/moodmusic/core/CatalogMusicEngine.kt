/*
 * Turns a mood reading and a goal into an energy and valence target, scores catalog songs against
 * it, and orders the best of them into a playlist. `rank` drives the flow: it calls `target`,
 * filters candidates, builds review fits and calibrations, and scores through `scoreCandidates`.
 * It rescores in relaxed mode only for high arousal, then widens the comparable pool and applies
 * exposure and feedback adjustments. `PlaylistSequencer` receives the result, and the seed makes
 * its jitter repeatable.
 */
package com.dorvizo.moodmusic.core

import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random

object CatalogMusicEngine {
    fun target(result: MoodResult, goal: MusicGoal): MusicTarget {
        // Only when both a reported emotion and a body level exist does the target come from
        // `ManualMusicTarget`; otherwise it is derived from the scores.
        return if (result.reportedEmotion != null && result.bodyLevel != null) {
            ManualMusicTarget.target(result, goal)
        } else {
            // Arousal in -1..1 maps to activation in 0..1, so -0.2 becomes 0.4.
            val activation = ((result.arousalScore + 1.0) / 2.0).coerceIn(0.0, 1.0)
            val valence = result.valenceScore.coerceIn(-1.0, 1.0)
            if (goal == MusicGoal.MATCH) return MusicTarget(activation, valence)

            // Without a body level, tension is 0 and recovery is 0.5.
            val tension = (result.bodyLevel?.let { 1.0 - it } ?: 0.0)
            val recovery = result.bodyLevel ?: 0.5
            // Low activation is lifted toward 0.48, so 0.2 with recovery 0.5 gives 0.2 + 0.28 ×
            // 0.45 = 0.326. Higher activation is lowered, so 0.8 with tension 0 and recovery 0.5
            // gives 0.75.
            val energy = if (activation < 0.38) {
                activation + ((0.48 - activation) * (0.30 + 0.30 * recovery))
            } else {
                activation - 0.16 * tension - 0.10 * (1.0 - recovery)
            }
            val forwardShift = (0.25 + 0.12 * tension + 0.10 * (1.0 - recovery)).coerceAtMost(0.72)
            val comfortableArrival = 0.38
            // Valence moves toward 0.38 by `forwardShift`. With tension 0 and recovery 0.5 the
            // shift is 0.30, so -0.5 becomes -0.236.
            val valenceTarget = (valence + (comfortableArrival - valence) * forwardShift)
                .coerceIn(-1.0, 1.0)
            MusicTarget(energy.coerceIn(0.0, 1.0), valenceTarget)
        }
    }

    fun rank(
        songs: List<CatalogSong>,
        result: MoodResult,
        selection: MusicSelection,
        seed: Int,
        limit: Int = 25,
        exposure: ExposureHistory = ExposureHistory(),
        tuning: RecommendationTuning = RecommendationTuning(),
        feedback: Map<String, Int> = emptyMap(),
    ): List<SongMatch> {
        // A zero or negative limit yields an empty list before any scoring.
        if (limit <= 0) return emptyList()
        // Invalid tuning falls back to the default settings.
        val settings = if (tuning.valid) tuning else RecommendationTuning()
        // Negative play counts count as zero; an empty catalog gives 0, which turns off the
        // popularity bonus.
        val maxPlayCount = songs.maxOfOrNull { it.playCount.coerceAtLeast(0) } ?: 0L
        val target = target(result, selection.goal)
        // The artist must match when one is selected. Lyric-less songs qualify only in
        // `AUDIO_LYRICS` mode with audio present, because `&&` binds tighter than `||`.
        val candidates = songs.filter { song ->
            val sourceMatches = selection.artist == null || song.artist == selection.artist
            val analysisMatches = song.lyricsAvailable ||
                selection.analysis == MusicAnalysis.AUDIO_LYRICS && song.audio != null
            sourceMatches && analysisMatches
        }
        // Only lyric songs with a review get a fit, and the fit is kept only if mood, energy or
        // body is present; a null fit sends the song down the legacy scoring path.
        val reviewFitBySong = candidates.associate { song ->
            song.id to song.takeIf { it.lyricsAvailable }?.review
                ?.evaluate(result, selection.goal, target.energy, target.valence)
                ?.takeIf { it.mood != null || it.energy != null || it.body != null }
        }
        // Built from the catalog energies of lyric songs whose review fit is null;
        // `scoreCandidates` uses it for those songs when there is no audio and calibration is
        // enabled.
        val legacyEnergyCalibration = AxisCalibration(
            candidates.filter { reviewFitBySong[it.id] == null && it.lyricsAvailable }.map(CatalogSong::energy),
        )
        // Body values are calibrated per review schema, and songs without a review fall under the
        // null key.
        val bodyCalibrations = candidates.groupBy { it.review?.schema }.mapValues { (_, group) ->
            AxisCalibration(group.mapNotNull { reviewFitBySong[it.id]?.body })
        }
        val scored = scoreCandidates(
            candidates,
            settings,
            reviewFitBySong,
            legacyEnergyCalibration,
            selection,
            result,
            maxPlayCount,
            bodyCalibrations,
            target,
            relax = false,
        )
        // The scored list is sorted by descending score, so its first entry is the best; no
        // candidates means no result.
        val bestReliable = scored.firstOrNull() ?: return emptyList()
        // Peers are songs within 0.10 of the best score.
        val peerScores = scored.filter { it.score >= bestReliable.score - 0.10 }

        // High-arousal comparison can be score-relaxed only when it still identifies
        // the strongest body evidence. The default comparison remains exact.
        val comparableSongs = if (
            settings.highEnergyFallbackEnabled &&
            (result.arousalScore + 1.0) / 2.0 >= 0.80 &&
            peerScores.size < limit
        ) {
            // Relaxed rescoring needs a body value on the best exact match.
            val bestBody = bestReliable.fit?.body
            if (bestBody != null) {
                val relaxed = scoreCandidates(
                    candidates,
                    settings,
                    reviewFitBySong,
                    legacyEnergyCalibration,
                    selection,
                    result,
                    maxPlayCount,
                    bodyCalibrations,
                    target,
                    relax = true,
                ).filter { song ->
                    val body = song.fit?.body
                    // Relaxed songs are kept only if their body is within 0.12 of the best exact
                    // body.
                    body != null && body >= bestBody - 0.12
                }
                val relaxedBest = relaxed.firstOrNull()?.score ?: 0.0
                // The relaxed list replaces the exact one only when it has at least as many songs
                // within 0.10 of its own best.
                if (relaxed.count { it.score >= relaxedBest - 0.10 } >= peerScores.size) relaxed else scored
            } else {
                scored
            }
        } else { scored }
        val best = comparableSongs.firstOrNull() ?: return emptyList()
        // The usable pool holds songs within 0.10 of the best, so a best of 0.80 keeps scores of
        // 0.70 and above.
        val usable = comparableSongs.filter { it.score >= best.score - 0.10 }
        val unseenUsable = usable.count { !it.isSeen(exposure) }
        // When fewer unseen usable songs exist than the limit, the pool widens to new recordings
        // that score at least max(0.45, best − 0.20) and whose energy and body both exist and lie
        // within 0.12 of the best's.
        val comparable = if (unseenUsable < limit) {
            usable + comparableSongs.filter { song ->
                song.song.recordingKey !in usable.map { it.song.recordingKey }.toSet() &&
                    song.score >= maxOf(0.45, best.score - 0.20) &&
                    song.fit?.energy?.let { energy -> best.fit?.energy?.let { energy >= it - 0.12 } } == true &&
                    song.fit?.body?.let { body -> best.fit?.body?.let { body >= it - 0.12 } } == true
            }
        } else {
            usable
        }

        // The evidence credit never raises a score past 1.0 on its own. Artist keys are trimmed
        // and lowercased, and each repeat penalty is count × step, capped. Feedback is clamped to
        // ±1 and worth ±0.025, and the final score is clamped to 0..1.
        val preferenceAdjusted = comparable.map { song ->
            val evidenceCredit = if (settings.catalogCalibrationEnabled && song.reviewed) {
                (1.0 - song.score).coerceAtMost(song.song.review?.editorialEvidenceBonus ?: 0.0)
            } else 0.0
            val repeatedArtistPenalty = minOf(
                settings.artistCap,
                (exposure.artistCounts[song.song.artist.trim().lowercase(Locale.ROOT)] ?: 0) * settings.artistStep,
            )
            val repeatedPenalty = minOf(
                settings.exposureCap,
                (exposure.counts[song.song.recordingKey] ?: 0) * settings.exposureStep,
            )
            val recentDiversityPenalty = if (song.song.recordingKey in exposure.recent) settings.recentPenalty else 0.0
            val feedbackContribution = (feedback[song.song.recordingKey] ?: 0).coerceIn(-1, 1) * 0.025
            song.copy(
                score = (song.score + evidenceCredit + feedbackContribution - repeatedPenalty - repeatedArtistPenalty - recentDiversityPenalty)
                    .coerceIn(0.0, 1.0),
            )
        }

        val random = Random(seed)
        // The same seed gives the same jitter in [0, 0.05) per song id.
        val jitter = preferenceAdjusted.associate { it.song.id to random.nextDouble(0.0, 0.05) }
        val byId = preferenceAdjusted.associateBy { it.song.id }
        // Seen songs are passed as deferred ids, and gradual pacing applies only for `REGULATE`
        // when `ManualMusicTarget.gradual` agrees.
        val plan = PlaylistSequencer.sequence(
            candidates = preferenceAdjusted.map { PlaylistCandidate(it.song.id, it.song.artist, it.score, it.energy) },
            target = target.energy,
            activation = (result.arousalScore + 1.0) / 2.0,
            fatigue = result.bodyLevel?.let { 1.0 - it } ?: 0.0,
            gradual = selection.goal == MusicGoal.REGULATE && ManualMusicTarget.gradual(result),
            variation = jitter,
            limit = limit,
            deferredIDs = comparable.filter { it.isSeen(exposure) }.map { it.song.id }.toSet(),
        )
        // Sequenced ids map back to the adjusted matches; `getValue` throws for an id absent from
        // `byId`.
        return plan.map { byId.getValue(it.id) }
    }

    /**
     * Each song gets a score from review suitability or a legacy blend, plus confidence, link and
     * popularity terms. The list comes back sorted, with one entry per recording key.
     */
    private fun scoreCandidates(
        candidates: List<CatalogSong>,
        settings: RecommendationTuning,
        reviewFitBySong: Map<String, ReviewFit?>,
        legacyEnergyCalibration: AxisCalibration,
        selection: MusicSelection,
        result: MoodResult,
        maxPlayCount: Long,
        bodyCalibrations: Map<Int?, AxisCalibration>,
        target: MusicTarget,
        relax: Boolean,
    ): List<SongMatch> =
        candidates.map { song ->
            val audible = song.audio.takeIf { selection.analysis == MusicAnalysis.AUDIO_LYRICS }
            // Without audio, energy comes from the catalog value, calibrated when it lacks a
            // review fit. Audio-only songs use audio features, and mixed songs blend both; each
            // weight set sums to 1.0.
            val liveEnergy = when {
                audible == null && settings.catalogCalibrationEnabled && reviewFitBySong[song.id] == null ->
                    legacyEnergyCalibration.energy(song.energy) ?: song.energy
                audible == null -> song.energy
                !song.lyricsAvailable -> audible.energy * 0.62 + audible.intensity * 0.23 + audible.rhythm * 0.15
                else -> song.energy * 0.28 + audible.energy * 0.47 + audible.intensity * 0.15 + audible.rhythm * 0.10
            }
            val liveValence = when {
                audible == null -> song.valence
                !song.lyricsAvailable -> audible.valence
                else -> song.valence * 0.84 + audible.valence * 0.16
            }
            val liveConfidence = when {
                audible == null -> song.confidence
                !song.lyricsAvailable -> audible.confidence * 0.88
                else -> song.confidence * 0.58 + audible.confidence * 0.42
            }
            // With calibration on, body is replaced by its schema's calibration, and it becomes
            // null if that schema has none.
            val review = reviewFitBySong[song.id]?.let { fit ->
                if (settings.catalogCalibrationEnabled) {
                    val calibration = bodyCalibrations[song.review?.schema]
                    fit.copy(body = calibration?.body(fit.body))
                } else {
                    fit
                }
            }
            val reviewedSuitability = review?.suitability(selection.goal, settings, relax)
            val suitability = reviewedSuitability ?: run {
                // Conservative legacy scoring caps energy fit at 0.85 and mood fit at 0.65, or
                // 0.55 without a reported emotion.
                val legacyConservative = selection.analysis == MusicAnalysis.LYRICS && settings.catalogCalibrationEnabled
                val energyFit = minOf(1.0 - abs(liveEnergy - target.energy), if (legacyConservative) 0.85 else 1.0)
                // Valence spans 2, so 0.2 against a target of -0.4 gives 0.7.
                val valenceFit = 1.0 - abs(liveValence - target.valence) / 2.0
                val valenceCap = if (legacyConservative) {
                    if (result.reportedEmotion != null) 0.65 else 0.55
                } else { 1.0 }
                val moodFit = minOf(valenceFit, valenceCap)
                // Dominance maps to 0..1 and is scored by its distance from 0.52.
                val dominance = 1.0 - abs((song.dominance + 1.0) / 2.0 - 0.52)
                // Fixed body fit for songs without a review.
                val bodyFit = 0.432
                // The `MATCH` weights and the other weights each sum to 1.0.
                if (selection.goal == MusicGoal.MATCH) moodFit * 0.34 + energyFit * 0.40 + bodyFit * 0.16 + dominance * 0.10 else moodFit * 0.26 + energyFit * 0.40 + bodyFit * 0.24 + dominance * 0.10
            }
            val catalogEvidence = if (song.links.isEmpty()) 0.0 else 0.04
            // Reviewed songs take the mood result's confidence and others their live confidence; a
            // song with links gains 0.04.
            val fitScore = (0.90 * suitability +
                0.06 * (if (review != null) result.confidence else liveConfidence) +
                catalogEvidence).coerceIn(0.0, 1.0)
            // Popularity is log-scaled so the most played song earns the full 0.05.
            val popularity = if (maxPlayCount > 0L) {
                kotlin.math.ln(1.0 + song.playCount.coerceAtLeast(0).toDouble()) / kotlin.math.ln(1.0 + maxPlayCount) * 0.05
            } else 0.0
            // Sorting before `distinctBy` keeps the highest-scored entry for each recording, and
            // ties break by artist, then title.
            SongMatch(song, (fitScore + popularity).coerceAtMost(1.0), liveEnergy, review != null, review)
        }.sortedWith(compareByDescending<SongMatch> { it.score }.thenBy { it.song.artist }.thenBy { it.song.title })
            .distinctBy { it.song.recordingKey }

    /**
     * A song counts as seen if it has a positive exposure count or appears in the recent set.
     */
    private fun SongMatch.isSeen(exposure: ExposureHistory): Boolean =
        (exposure.counts[song.recordingKey] ?: 0) > 0 || song.recordingKey in exposure.recent
}
