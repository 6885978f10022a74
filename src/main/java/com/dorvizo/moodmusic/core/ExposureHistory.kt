/*
 * Summarizes recent exposure events into per-recording play counts, the recordings of the newest
 * events, and per-artist counts. Only events inside the tuning window count, and artist counts
 * need the song catalog.
 */
package com.dorvizo.moodmusic.core

import java.util.Locale

data class ExposureHistory(
    val counts: Map<String, Int> = emptyMap(),
    val recent: Set<String> = emptySet(),
    val artistCounts: Map<String, Int> = emptyMap(),
) {
    companion object {
        fun from(
            events: List<ExposureEvent>,
            now: Long,
            tuning: RecommendationTuning,
            songs: List<CatalogSong> = emptyList(),
        ): ExposureHistory {
            // Keeps events whose time falls inclusively between tuning.start(now) and now, newest
            // first, so take(3) below gets the three latest.
            val valid = events
                .filter { it.generatedAt in tuning.start(now)..now }
                .sortedByDescending { it.generatedAt }
            // Artist names are trimmed and lowercased with Locale.ROOT, so "Nova " and "nova"
            // merge; recordings missing from songs are skipped, and empty songs yield empty
            // artistCounts.
            val byRecording = songs.associate { it.recordingKey to it.artist.trim().lowercase(Locale.ROOT) }
            // Each artist is counted at most once per event.
            val artistCounts = valid
                .flatMap { event -> event.recordings.mapNotNull(byRecording::get).toSet() }
                .groupingBy { it }
                .eachCount()
            // A recording repeated within one event counts each time in counts.
            return ExposureHistory(
                counts = valid.flatMap { it.recordings }.groupingBy { it }.eachCount(),
                recent = valid.take(3).flatMap { it.recordings }.toSet(),
                artistCounts = artistCounts,
            )
        }
    }
}
