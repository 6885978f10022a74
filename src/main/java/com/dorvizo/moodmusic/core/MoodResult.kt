/*
 * Immutable result of one mood reading: banded and numeric valence and arousal, confidence and
 * optional extras.
 */
package com.dorvizo.moodmusic.core

import java.time.Instant

data class MoodResult(
    val title: String,
    val valence: ValenceBand,
    val arousal: ArousalBand,
    val confidence: Double,
    val explanation: List<String>,
    val valenceScore: Double,
    val arousalScore: Double,
    val reportedEmotion: ManualEmotion? = null,
    val bodyLevel: Double? = null,
    val measuredAt: Instant = Instant.now(),
    val bodyContexts: Map<String, Double> = emptyMap()
)
