/*
 * Turns a manual check-in into a mood result in two steps. fromManual validates the check-in and
 * builds a UniversalMeasurement of weighted valence and arousal signals plus a raw context map.
 * evaluate then fuses each signal list into a score, buckets the scores into bands, picks a title
 * and computes a capped confidence. Substance doses become one low-weight arousal signal through
 * bodyActivation and saturatedExposure. The object keeps no state between calls.
 */
package com.dorvizo.moodmusic.core

import kotlin.math.tanh

object AdaptiveMoodEngine {
    /**
     * Converts cumulative exposure into observable hypothetical body activation.
     * Increase is rapid at first and approaches saturation; extra exposure never reduces magnitude.
     */
    internal fun saturatedExposure(quantity: Double, reference: Double, maximum: Double): Double {
        // Any non-positive input gives 0. Otherwise tanh rises steeply and then flattens toward
        // maximum, so quantity 2.5 with reference 2.5 and maximum 0.65 gives tanh(1) ≈ 0.762 ×
        // 0.65 ≈ 0.495.
        if (quantity <= 0 || reference <= 0 || maximum <= 0) return 0.0
        return (tanh(quantity / reference) * maximum).coerceAtMost(maximum)
    }

    /**
     * Computes a weighted mean in which each weight is the signal weight floored at 0 times its
     * confidence clamped to [0, 1]. For example, (0.6, weight 1, confidence 0.5) and (-0.2, 1,
     * 0.2) give weights 0.5 and 0.2, so the result is (0.3 - 0.04) / 0.7 ≈ 0.371.
     */
    fun fuse(signals: List<NormalizedSignal>): Double? {
        val usable = signals.mapNotNull { signal ->
            val value = signal.value ?: return@mapNotNull null
            val weight = signal.weight.coerceAtLeast(0.0) * signal.confidence.coerceIn(0.0, 1.0)
            if (weight == 0.0) null else value.coerceIn(-1.0, 1.0) to weight
        }
        val totalWeight = usable.sumOf { it.second }
        // Null when the list is empty or no signal has both a value and a positive weight;
        // evaluate then uses 0.
        if (totalWeight == 0.0) return null
        return usable.sumOf { (value, weight) -> value * weight } / totalWeight
    }

    fun evaluate(measurement: UniversalMeasurement): MoodResult {
        val valenceScore = fuse(measurement.valenceSignals) ?: 0.0
        val arousalScore = fuse(measurement.arousalSignals) ?: 0.0
        // Scores within ±0.14 count as neutral.
        val valence = when {
            valenceScore > 0.14 -> ValenceBand.POSITIVE
            valenceScore < -0.14 -> ValenceBand.NEGATIVE
            else -> ValenceBand.NEUTRAL
        }
        // Self-reported energy takes precedence over the fused arousal score.
        val explicitEnergy = measurement.rawContext["manualEnergy"]
        // Self-reported energy below 0.3 is low, below 0.7 balanced, and otherwise high. Without
        // it, the fused score uses asymmetric cut-offs: above 0.34 is high and below -0.16 is low.
        val arousal = when {
            explicitEnergy != null && explicitEnergy < 0.3 -> ArousalBand.LOW
            explicitEnergy != null && explicitEnergy < 0.7 -> ArousalBand.BALANCED
            explicitEnergy != null -> ArousalBand.HIGH
            arousalScore > 0.34 -> ArousalBand.HIGH
            arousalScore < -0.16 -> ArousalBand.LOW
            else -> ArousalBand.BALANCED
        }
        // Neutral valence with balanced arousal is the only pair that reaches the else branch.
        val title = when (valence to arousal) {
            ValenceBand.POSITIVE to ArousalBand.HIGH -> "Enerjik"
            ValenceBand.POSITIVE to ArousalBand.BALANCED -> "Sakin"
            ValenceBand.POSITIVE to ArousalBand.LOW -> "Sakin"
            ValenceBand.NEGATIVE to ArousalBand.HIGH -> "Gergin"
            ValenceBand.NEGATIVE to ArousalBand.LOW, ValenceBand.NEGATIVE to ArousalBand.BALANCED -> "Keyifsiz"
            ValenceBand.NEUTRAL to ArousalBand.HIGH -> "Heyecanlı"
            ValenceBand.NEUTRAL to ArousalBand.LOW -> "Tükenmiş"
            else -> "Rahat"
        }
        val usedSignals = (measurement.valenceSignals + measurement.arousalSignals)
            .count { it.value != null && it.weight > 0 && it.confidence > 0 }
        // Starts at 0.38, adds 0.07 for each counted signal up to four, and adds 0.2 times the
        // larger absolute score. Four signals with a valence score of 0.5 give 0.38 + 0.28 + 0.10
        // = 0.76, which is under the manual cap.
        val confidence = (
            0.38 +
            0.07 * usedSignals.coerceAtMost(4) +
            0.20 * maxOf(kotlin.math.abs(valenceScore), kotlin.math.abs(arousalScore))
        ).coerceAtMost(
            if (measurement.provider == MeasurementProvider.MANUAL) 0.78 else 0.86
        )
        // A reported emotion's title overrides the computed one. bodyLevel inverts fatigue, so
        // fatigue 0.3 gives 0.7. bodyContexts keeps only keys with the bodyContext. prefix and
        // drops that prefix.
        return MoodResult(
            title = measurement.reportedEmotion?.title ?: title,
            valence = valence,
            arousal = arousal,
            confidence = confidence,
            explanation = measurement.explanation,
            valenceScore = valenceScore,
            arousalScore = arousalScore,
            reportedEmotion = measurement.reportedEmotion,
            bodyLevel = measurement.rawContext["fatigue"]?.let { (1.0 - it.coerceIn(0.0, 1.0)) },
            measuredAt = measurement.measuredAt,
            bodyContexts = measurement.rawContext
                .filterKeys { it.startsWith("bodyContext.") }
                .mapKeys { it.key.removePrefix("bodyContext.") }
        )
    }

    fun fromManual(checkIn: ManualCheckIn): UniversalMeasurement {
        require(checkIn.mood.x.isFinite() && checkIn.mood.y.isFinite())
        require(checkIn.fatigue.isFinite() && checkIn.fatigue in 0.0..1.0)
        checkIn.energy?.let { require(it.isFinite() && it in 0.0..1.0) }
        // Intensity 0.5 gives 0.45 + 0.275 = 0.725.
        val moodConfidence = 0.45 + 0.55 * checkIn.mood.intensity
        val substanceBodyScore = bodyActivation(checkIn.substances)
        val capabilities = buildSet {
            add(SignalCapability.SELF_REPORTED_MOOD)
            add(SignalCapability.FATIGUE)
            if (checkIn.substances.any { it.quantity > 0 }) add(SignalCapability.SUBSTANCE_CONTEXT)
        }
        return UniversalMeasurement(
            provider = MeasurementProvider.MANUAL,
            capabilities = capabilities,
            valenceSignals = listOf(NormalizedSignal(checkIn.mood.clampedX, 1.0, moodConfidence)),
            arousalSignals = checkIn.energy?.let {
                // Maps energy from [0, 1] onto [-1, 1], so 0.25 becomes -0.5. As the only arousal
                // signal, it leaves the mood y axis, fatigue and substances out of arousal.
                listOf(NormalizedSignal(it * 2 - 1, 1.0, 1.0))
            } ?: listOf(
                NormalizedSignal(checkIn.mood.clampedY, 0.72, moodConfidence),
                NormalizedSignal(1.0 - 2.0 * checkIn.fatigue.coerceIn(0.0, 1.0), 0.20, 0.82),
                NormalizedSignal(
                    substanceBodyScore,
                    0.08,
                    0.55
                )
            ),
            rawContext = buildMap {
                put("manualValence", checkIn.mood.clampedX)
                put("manualArousal", checkIn.mood.clampedY)
                put("fatigue", checkIn.fatigue.coerceIn(0.0, 1.0))
                // evaluate reads this key to override the arousal band.
                checkIn.energy?.let { put("manualEnergy", it) }
                checkIn.substances.filter { it.quantity > 0 }
                    .forEach { put("substance.${it.substance.name.lowercase()}", it.quantity) }
            },
            reportedEmotion = checkIn.emotion,
            explanation = buildList {
                add(checkIn.emotion?.let { "Duygu öz bildirimi: ${it.title}" } ?: "Duygu öz bildirimi")
                // toInt truncates, so 0.999 shows as 99.
                checkIn.energy?.let { add("Enerji öz bildirimi: %${(it * 100).toInt()}") }
                add("Yorgunluk: %${(checkIn.fatigue * 100).toInt()}")
                substanceBodyScore?.let {
                    add(
                        if (checkIn.energy == null) "Tüketim yalnızca beden aktivasyonu bağlamına eklendi"
                        else "Tüketim bağlamı kaydedildi; belirttiğin enerji değiştirilmedi"
                    )
                }
            }
        )
    }

    private fun bodyActivation(doses: List<SubstanceDose>): Double? {
        val activeDoses = doses.filter { it.quantity > 0 }
        if (activeDoses.isEmpty()) return null
        val values = activeDoses.map { dose ->
            // Per substance: activation direction, reference quantity and maximum exposure.
            val (direction, reference, maximum) = when (dose.substance) {
                SubstanceKind.COFFEE -> Triple(0.55, 2.5, 0.65)
                SubstanceKind.ENERGY_DRINK -> Triple(0.72, 2.0, 0.75)
                SubstanceKind.NICOTINE -> Triple(0.48, 4.0, 0.70)
                // A negative direction pulls arousal down.
                SubstanceKind.ALCOHOL -> Triple(-0.32, 3.0, 0.50)
                // Water scores 0 but still counts in the average, which dilutes the others: 2.5
                // coffee alone gives about 0.272, and adding water gives about 0.136.
                SubstanceKind.WATER -> Triple(0.0, 2.5, 0.25)
            }
            direction * saturatedExposure(dose.quantity, reference, maximum)
        }
        return values.average().coerceIn(-1.0, 1.0)
    }
}
