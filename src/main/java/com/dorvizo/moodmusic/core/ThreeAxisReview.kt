/*
 * Holds an editorial review of three axes (emotion labels, energy, body state) and scores how well
 * it fits a listener's MoodResult. Validity is checked once, lazily, against the schema version
 * and fixed vocabularies, and an invalid review yields no fit from evaluate and no bonus. evaluate
 * places the result into energy and body buckets, turns the review's A/K/G grades there into
 * 0.85/0.5/0.15, matches the reported emotion against the labels, and returns everything with a
 * confidence penalty as a ReviewFit.
 */
package com.dorvizo.moodmusic.core

import kotlin.math.abs

data class ThreeAxisReview(
    val schema: Int,
    val sourceGate: String,
    val labels: List<String>,
    val distribution: Map<String, Double>,
    val energy: Map<String, String>,
    val body: Map<String, String>,
    val bodyContexts: Map<String, String>,
    val editorialConfidence: String? = null,
    val sourceHashVerified: Boolean = false
) {
    /**
     * Computed once on first access; every input is a val, so the answer cannot change afterwards.
     */
    val valid: Boolean by lazy { checkValidity() }

    private fun checkValidity(): Boolean {
        if (schema !in 2..4 || sourceGate != "lyrics_only_editorial_candidate") return false
        val knownLabels = if (schema == 2) {
            setOf("neşeli","coşkulu","huzurlu","umutlu","özgüvenli","romantik","özlemli","hüzünlü","yalnız","kaygılı","gergin","öfkeli","nötr")
        } else ManualEmotion.entries.map { it.id }.toSet()
        if (labels.isEmpty() || labels.distinct().size != labels.size || !knownLabels.containsAll(labels)) return false
        if (!validAxis(energy, setOf("depleted", "low", "balanced", "elevated", "intense"))) return false
        // Schemas 2 and 3 stop here, so distribution and bodyContexts are only checked for schema
        // 4.
        if (schema < 4) return validAxis(body, setOf("rested", "normal", "active", "postExertion", "fatigued", "sleepDeprived"))
        if (distribution.keys != labels.toSet()) return false
        if (distribution.values.any { !it.isFinite() || it <= 0.0 || it > 100.0 }) return false
        // Shares must total 100 within 1e-6, for example 60.0 and 40.0.
        if (abs(distribution.values.sum() - 100.0) >= 1e-6) return false
        return validAxis(bodyContexts, setOf("sleepRest", "currentMovement", "accumulatedLoad", "postExercise", "baselineVariation"))
    }

    /**
     * Keys must match the expected set exactly, with no missing or extra axis entries.
     */
    private fun validAxis(values: Map<String, String>, keys: Set<String>): Boolean =
        values.keys == keys && values.values.all { it in setOf("A", "K", "G", "U") }

    /**
     * "U" and any other grade give null, which leaves that axis without a fit.
     */
    private fun fit(value: String?): Double? = when (value) {
        "A" -> 0.85
        "K" -> 0.5
        "G" -> 0.15
        else -> null
    }

    val editorialEvidenceBonus: Double
        get() = if (!valid || !sourceHashVerified) 0.0 else when (editorialConfidence) {
            "high" -> 0.03
            "medium" -> 0.015
            else -> 0.0
        }

    private val resolvedEmotions: List<ManualEmotion> by lazy {
        labels.mapNotNull(EmotionProximity::resolve).distinct()
    }

    fun evaluate(
        result: MoodResult,
        goal: MusicGoal,
        targetEnergy: Double,
        targetValence: Double
    ): ReviewFit? {
        if (!valid) return null
        // Maps arousal from -1..1 onto 0..1, so 0.2 becomes 0.6.
        val observedEnergy = (result.arousalScore + 1.0) / 2.0
        val effectiveEnergy = if (goal == MusicGoal.MATCH) observedEnergy else targetEnergy
        val energyCuts = if (goal == MusicGoal.MATCH) listOf(0.18, 0.36, 0.6, 0.8) else listOf(0.22, 0.4, 0.62, 0.8)
        val energyKeys = listOf("depleted", "low", "balanced", "elevated", "intense")
        // The number of cuts reached picks the bucket: under MATCH, 0.6 reaches 0.18, 0.36 and
        // 0.6, giving index 3, "elevated".
        val energyKey = energyKeys[energyCuts.count { effectiveEnergy >= it }]
        val energyFit = fit(energy[energyKey])
        val bodyFit = if (schema == 4) {
            val thresholds = mapOf("sleepRest" to 0.6, "currentMovement" to 0.35, "accumulatedLoad" to 0.6, "postExercise" to 0.01, "baselineVariation" to 0.6)
            // Context keys without a threshold get 2.0, which no value in 0..1 can reach.
            val observed = result.bodyContexts.filter { (key, value) -> value.isFinite() && value in 0.0..1.0 && value >= (thresholds[key] ?: 2.0) }.keys.toMutableSet()
            result.bodyLevel?.takeIf { 1.0 - it >= 0.6 }?.let { observed += "sleepRest" }
            // The worst fit among observed contexts wins; with none observed the body fit is null.
            observed.mapNotNull { key -> fit(bodyContexts[key]) }.minOrNull()
        } else result.bodyLevel?.let { fit(body[when {
            // A body level of 0.38 or less counts as fatigued, 0.72 or more as rested.
            1.0 - it >= 0.62 -> "fatigued"
            1.0 - it <= 0.28 -> "rested"
            else -> "normal"
        }]) }
        // A "G" body grade costs 0.12, or 0.16 when regulating, times confidence, e.g. 0.12 × 0.5
        // = 0.06.
        val confidencePenalty = if (bodyFit == 0.15) (if (goal == MusicGoal.REGULATE) 0.16 else 0.12) *
            result.confidence.coerceIn(0.0, 1.0) else 0.0
        // A poor body fit also caps the energy fit at the neutral 0.5.
        val constrainedEnergy = if (bodyFit == 0.15) energyFit?.coerceAtMost(0.5) else energyFit
        val emotions = resolvedEmotions
        val emotionFit = if (goal == MusicGoal.MATCH && result.reportedEmotion != null) {
            if (schema == 4) {
                // Each label's proximity is weighted by its share of the distribution.
                emotions.sumOf { emotion ->
                    EmotionProximity.match(result.reportedEmotion, emotion) *
                        distribution.getValue(emotion.id) / 100.0
                }
            } else {
                emotions.maxOfOrNull { EmotionProximity.match(result.reportedEmotion, it) }
            }
        } else result.reportedEmotion?.let { emotion ->
            val target = when {
                targetValence < -0.2 -> -1
                targetValence > 0.2 -> 1
                else -> 0
            }
            val resolved = emotions.mapNotNull { emotion ->
                val tone = EmotionProximity.tone(emotion) ?: return@mapNotNull null
                val fit = if (tone != target) 0.2 else 0.55
                fit to if (schema == 4) distribution.getValue(emotion.id) else 1.0
            }
            when {
                resolved.isEmpty() && schema == 2 && labels.contains("nötr") -> if (target == 0) 0.55 else 0.2
                resolved.isEmpty() -> null
                // Mean weighted by share, e.g. 0.55 at 70 and 0.2 at 30 gives 0.445.
                schema == 4 -> resolved.sumOf { it.first * it.second } / resolved.sumOf { it.second }
                // Labels with mixed tones give a neutral 0.5 instead of the first label's fit.
                emotions.mapNotNull(EmotionProximity::tone).toSet().size > 1 -> 0.5
                else -> resolved.first().first
            }
        }
        return ReviewFit(emotionFit, constrainedEnergy, bodyFit, confidencePenalty)
    }
}
