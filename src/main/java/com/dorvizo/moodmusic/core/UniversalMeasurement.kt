/*
 * Holds one mood reading with its provider, signals and explanations.
 */
package com.dorvizo.moodmusic.core

import java.time.Instant
import java.util.UUID

/**
 * Omitted id and measuredAt default to a new random UUID and the creation instant.
 */
data class UniversalMeasurement(
    val id: String = UUID.randomUUID().toString(),
    val measuredAt: Instant = Instant.now(),
    val provider: MeasurementProvider,
    val capabilities: Set<SignalCapability>,
    val valenceSignals: List<NormalizedSignal>,
    val arousalSignals: List<NormalizedSignal>,
    val explanation: List<String>,
    val rawContext: Map<String, Double> = emptyMap(),
    val reportedEmotion: ManualEmotion? = null,
)
