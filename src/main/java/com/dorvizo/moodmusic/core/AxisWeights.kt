/*
 * Holds three axis weights and checks that they form a proper split.
 */
package com.dorvizo.moodmusic.core

import kotlin.math.abs

data class AxisWeights(val mood: Double, val energy: Double, val body: Double) {
    /**
     * True only when each weight is finite in 0..1 and the three sum to 1 within 0.000001; for
     * example 0.5, 0.3, 0.2 passes.
     */
    val valid: Boolean
        get() = listOf(mood, energy, body).all { it.isFinite() && it in 0.0..1.0 } &&
            abs((mood + energy + body) - 1.0) < 0.000001
}
