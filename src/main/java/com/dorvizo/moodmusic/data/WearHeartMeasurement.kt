/*
 * Holds one watch reading: its time and its heart rates.
 */
package com.dorvizo.moodmusic.data

import java.time.Instant

data class WearHeartMeasurement(
    val measuredAt: Instant,
    val heartRates: List<Double>
)
