/*
 * A point clamped to -1..1 on each axis; intensity is its distance from the origin, capped at 1,
 * so (0.8, 0.8) gives 1.
 */
package com.dorvizo.moodmusic.core

import kotlin.math.sqrt

data class MoodPoint(val x: Double, val y: Double) {
    val clampedX = x.coerceIn(-1.0, 1.0)
    val clampedY = y.coerceIn(-1.0, 1.0)
    val intensity: Double = sqrt(clampedX * clampedX + clampedY * clampedY).coerceAtMost(1.0)
}
