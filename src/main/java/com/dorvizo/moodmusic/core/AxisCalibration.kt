/*
 * Calibrates a 0–1 value against past samples. Its mid-rank percentile becomes a z-score by
 * bisection on an approximate normal CDF, and that z-score is mapped back onto 0–1.
 */
package com.dorvizo.moodmusic.core

import kotlin.math.abs

class AxisCalibration(samples: List<Double>) {
    private val sorted = samples.filter { it.isFinite() && it in 0.0..1.0 }.sorted()
    /**
     * Needs at least 30 valid samples with three distinct values; otherwise values pass through
     * unchanged.
     */
    val active: Boolean = sorted.size >= 30 && sorted.distinct().size >= 3

    fun normalScore(value: Double?): Double? {
        if (value == null || !value.isFinite() || value !in 0.0..1.0) return null
        if (!active) return value
        // Adds the count below the value to the count at or below it, then divides by 2n: 10 below
        // and 3 equal among 30 samples give 23/60 ≈ 0.383.
        val percentile = ((bound(value, false) + bound(value, true)).toDouble() /
            (sorted.size * 2)).coerceIn(0.005, 0.995)
        var low = -8.0; var high = 8.0
        repeat(70) {
            val middle = (low + high) / 2
            if (cdf(middle) < percentile) low = middle else high = middle
        }
        // Maps z to 0.5 + 0.2z, so the median gives 0.5.
        return (0.5 + (low + high) * 0.2 / 2).coerceIn(0.0, 1.0)
    }

    private fun bound(value: Double, upper: Boolean): Int {
        var low = 0; var high = sorted.size
        while (low < high) {
            val middle = (low + high) / 2
            if (sorted[middle] < value || (upper && sorted[middle] == value)) low = middle + 1
            else high = middle
        }
        return low
    }

    fun energy(value: Double?) = normalScore(value)?.let {
        // Moves 35% toward the calibrated score, by at most 0.12.
        value!! + ((it - value) * 0.35).coerceIn(-0.12, 0.12)
    }
    fun body(value: Double?) = normalScore(value)?.let {
        if (value!! <= 0.15) value else value + ((it - value) * 0.2).coerceIn(-0.05, 0.05)
    }

    private fun cdf(value: Double): Double {
        val t = 1.0 / (1.0 + 0.2316419 * abs(value))
        val density = 0.3989422804014327 * kotlin.math.exp(-value * value / 2)
        val tail = density * t * (
            0.319381530 + t * (
                -0.356563782 + t * (
                    1.781477937 + t * (
                        -1.821255978 + t * 1.330274429
                    )
                )
            )
        )
        return if (value >= 0) 1 - tail else tail
    }
}
