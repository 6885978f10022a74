/*
 * Groups the recommendation parameters and their defaults, range checks, exposure window start and
 * per-goal axis weights. valid checks the revision text and every numeric field, but not the three
 * Boolean switches. start takes now in epoch milliseconds: 7 days give 604,800,000 ms and the
 * anchor's seconds are multiplied by 1000. floor keeps a now that falls before the anchor in the
 * earlier cycle.
 */
package com.dorvizo.moodmusic.core

import kotlin.math.floor

data class RecommendationTuning(
    val revision: String = "bundled-v1",
    val matchWeights: AxisWeights = AxisWeights(.4, .4, .2),
    val regulateWeights: AxisWeights = AxisWeights(.3, .3, .4),
    val exposureDays: Int = 7,
    val exposureStep: Double = .03,
    val exposureCap: Double = .18,
    val fixedExposureCycles: Boolean = false,
    val cycleAnchor: Double = 0.0,
    val recentPenalty: Double = .10,
    val artistStep: Double = .01,
    val artistCap: Double = .06,
    val highEnergyFallbackEnabled: Boolean = false,
    val highEnergyWeightScale: Double = .75,
    val catalogCalibrationEnabled: Boolean = true,
) {
    val valid: Boolean
        get() = revision.isNotBlank() && revision.length <= 64 &&
            matchWeights.valid && regulateWeights.valid &&
            exposureDays in 1..7 && exposureStep in 0.0..0.05 && exposureCap in 0.0..0.2 &&
            cycleAnchor in 0.0..4_102_444_800.0 && recentPenalty in 0.0..0.1 &&
            artistStep in 0.0..0.02 && artistCap in 0.0..0.08 &&
            highEnergyWeightScale in 0.5..1.0

    // Start of the exposure window: aligned to fixed cycles counted from the anchor (in seconds),
    // or a rolling window ending at now.
    fun start(now: Long) = (exposureDays * 86_400_000L)
        .let { duration -> if (fixedExposureCycles) cycleAnchor.times(1000).toLong()
            .let { anchor -> anchor + floor((now - anchor).toDouble() / duration).toLong() * duration }
            else now - duration
        }

    fun weights(goal: MusicGoal, relax: Boolean = false) =
        (if (goal == MusicGoal.MATCH) matchWeights else regulateWeights)
            .let {
                // Moves the energy weight lost to highEnergyWeightScale onto mood, so the total
                // stays the same; e.g. MATCH .4/.4/.2 at .75 moves .1, giving .5/.3/.2.
                val remove = if (relax) it.energy * (1 - highEnergyWeightScale) else 0.0
                AxisWeights(it.mood + remove, it.energy - remove, it.body)
            }
}
