/*
 * Turns a MoodResult into a music target. state() first checks reported-emotion rules in order and
 * otherwise picks the best of a weighted score table. target() calls state() to get guidance
 * values and blends them with the measured energy and valence, differently for MusicGoal.REGULATE
 * than for other goals. gradual() reuses state() as well. Nothing is stored between calls; only
 * state() reads the system time zone.
 */
package com.dorvizo.moodmusic.core

import java.time.ZoneId

object ManualMusicTarget {
    fun state(result: MoodResult): String {
        // Maps arousal from -1..1 onto 0..1, so an arousal of 0.2 gives an energy of 0.6.
        val energy = ((result.arousalScore + 1) / 2).coerceIn(0.0, 1.0)
        // level is 1 minus bodyLevel, or 0 when bodyLevel is null, so readiness equals bodyLevel
        // and a missing value counts as fully ready. For example, bodyLevel 0.3 gives level 0.7
        // and readiness 0.3.
        val level = result.bodyLevel?.let { 1 - it } ?: 0.0
        val readiness = 1 - level
        // A null reportedEmotion yields a null id, which is in none of these sets, so every
        // emotion rule is skipped and the score table decides.
        val low = result.reportedEmotion?.id in setOf("drained", "sad", "discouraged", "hopeless", "lonely", "disappointed")
        // Rules run top to bottom and the first match returns. Low-mood emotions with energy up to
        // 0.52 go to lowBattery when bodyLevel is at most 0.52, and to gentleRecovery otherwise.
        if (low && energy <= 0.52) return if (level >= 0.48) "lowBattery" else "gentleRecovery"
        if (result.reportedEmotion?.id in setOf("anxious", "stressed", "overwhelmed", "worried", "scared") && energy >= 0.32) return "tensionRelease"
        if (result.reportedEmotion?.id in setOf("angry", "frustrated", "irritated", "annoyed") && energy >= 0.32) return "controlledIntensity"
        if (result.reportedEmotion?.id in setOf("excited", "joyful", "happy", "amazed", "passionate") && energy >= 0.38) return "joyfulCharge"
        if (result.reportedEmotion?.id in setOf("calm", "content", "peaceful", "relieved", "satisfied") && energy < 0.38) return "calmBalance"
        // Equals 1 when energy sits at center and falls linearly to 0 at radius away. With center
        // 0.46, radius 0.34 and energy 0.63, it gives 0.5.
        fun triangle(center: Double, radius: Double) = (1 - kotlin.math.abs(energy - center) / radius).coerceIn(0.0, 1.0)
        val hour = result
            .measuredAt.atZone(ZoneId.systemDefault()).hour
        // Night spans 21:00 through 05:59 local time; outside it, nightReflection starts 0.4
        // lower.
        val night = hour >= 21 || hour < 6
        // Highest score wins; ties are broken by state name.
        val scores = mapOf(
            "calmBalance" to 0.30 + (1 - energy) * 0.38 + readiness * 0.18 + (1 - level) * 0.14,
            "tensionRelease" to energy * 0.28 + (1 - readiness) * 0.12,
            "focusedFlow" to 0.24 + triangle(0.46, 0.34) * 0.46 + 0.18 + (1 - level) * 0.12,
            "brightMomentum" to energy * 0.30 + maxOf(0.0, result.valenceScore) * 0.42 + readiness * 0.16 + 0.12,
            "gentleRecovery" to (1 - readiness) * 0.34 + (1 - energy) * 0.24 + level * 0.24,
            "lowBattery" to level * 0.4 + (1 - energy) * 0.28 + (1 - readiness) * 0.14 - 0.2,
            "restoredReadiness" to readiness * 0.42 + (1 - level) * 0.26 + 0.18 + triangle(0.42, 0.34) * 0.14 + if (readiness >= 0.72 && level <= 0.3) 0.12 else 0.0,
            "nightReflection" to (if (night) 0.18 else -0.4) + (1 - energy) * 0.36 + 0.2 + (1 - level) * 0.14 + (1 - readiness) * 0.12
        )
        // controlledIntensity and joyfulCharge have no score, so only the emotion rules above can
        // return them. Example: with energy 0.5, bodyLevel null, valence 0 and daytime,
        // restoredReadiness scores about 1.09, ahead of focusedFlow at about 0.95 and calmBalance
        // at 0.81.
        return scores.entries.sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key }).first().key
    }

    fun target(result: MoodResult, goal: MusicGoal): MusicTarget {
        val energy = ((result.arousalScore + 1) / 2).coerceIn(0.0, 1.0)
        val valence = result.valenceScore.coerceIn(-1.0, 1.0)
        val level = result.bodyLevel?.let { 1 - it } ?: 0.0
        val readiness = 1 - level
        val regulate = goal == MusicGoal.REGULATE
        val state = state(result)
        data class StateGuidance(val energy: Double, val valence: Double)
        // restoredReadiness is the only state that state() can return without its own branch here,
        // so it takes the else values.
        val guidance = when (state) {
            "calmBalance" -> if (regulate) StateGuidance(0.34, 0.58) else StateGuidance(0.22, 0.52)
            "tensionRelease" -> if (regulate) StateGuidance(0.31, 0.28) else StateGuidance(0.78, -0.28)
            "focusedFlow" -> if (regulate) StateGuidance(0.42, 0.30) else StateGuidance(0.58, 0.12)
            "brightMomentum" -> if (regulate) StateGuidance(0.54, 0.62) else StateGuidance(0.76, 0.70)
            "controlledIntensity" -> if (regulate) StateGuidance(0.42, -0.05) else StateGuidance(0.88, -0.58)
            "gentleRecovery" -> if (regulate) StateGuidance(0.46, 0.52) else StateGuidance(0.28, 0.18)
            "lowBattery" -> if (regulate) StateGuidance(0.52, 0.48) else StateGuidance(0.22, -0.18)
            "joyfulCharge" -> if (regulate) StateGuidance(0.64, 0.74) else StateGuidance(0.88, 0.82)
            "nightReflection" -> if (regulate) StateGuidance(0.20, 0.26) else StateGuidance(0.30, -0.08)
            else -> if (regulate) StateGuidance(0.52, 0.56) else StateGuidance(0.64, 0.48)
        }
        // For goals other than REGULATE, the target stays close to the measurement: 88% measured
        // value plus 12% guidance.
        if (!regulate) return MusicTarget(
            energy = (energy * 0.88 + guidance.energy * 0.12).coerceIn(0.0, 1.0),
            valence = (valence * 0.88 + guidance.valence * 0.12).coerceIn(-1.0, 1.0)
        )
        // Below 0.38, energy moves toward 0.48 by a fraction of 0.30 plus 0.30 times readiness.
        // For example, 0.2 with readiness 1 becomes 0.368. At 0.38 or above, energy is lowered by
        // level times 0.26, because 1 - readiness equals level.
        val desiredEnergy = if (energy < 0.38) energy + (0.48 - energy) * (0.30 + readiness * 0.30) else energy - level * 0.16 - (1 - readiness) * 0.10
        val pull = (0.25 + level * 0.12 + (1 - readiness) * 0.10).coerceAtMost(0.72)
        // Pulls valence toward 0.38. With valence -0.5 and level 0, pull is 0.25, which gives
        // -0.28 before the 78/22 blend with the guidance values.
        val regulationValence = valence + (0.38 - valence) * pull
        return MusicTarget(
            energy = (desiredEnergy * 0.78 + guidance.energy * 0.22).coerceIn(0.0, 1.0),
            valence = (regulationValence * 0.78 + guidance.valence * 0.22).coerceIn(-1.0, 1.0)
        )
    }

    /**
     * True for every state except calmBalance and restoredReadiness.
     */
    fun gradual(result: MoodResult) = state(result) !in setOf("calmBalance", "restoredReadiness")
}
