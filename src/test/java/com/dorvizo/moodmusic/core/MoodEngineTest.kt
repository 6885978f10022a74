/*
 * Unit tests for AdaptiveMoodEngine. `fromManual` turns a ManualCheckIn into a
 * UniversalMeasurement with signals, capabilities, raw context and explanation lines. `evaluate`
 * turns a measurement into a MoodResult with bands, title, confidence and body level. `fuse`
 * combines weighted signals into one value. `check` builds a check-in from defaults. `measured`
 * builds a Health Connect measurement whose valence and arousal lists repeat one weight-1 signal
 * `copies` times.
 */
package com.dorvizo.moodmusic.core

import com.dorvizo.moodmusic.core.AdaptiveMoodEngine.evaluate
import com.dorvizo.moodmusic.core.AdaptiveMoodEngine.fromManual
import com.dorvizo.moodmusic.core.ArousalBand.*
import com.dorvizo.moodmusic.core.SubstanceKind.*
import com.dorvizo.moodmusic.core.ValenceBand.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.tanh

class MoodEngineTest {
    private fun check(mood: MoodPoint = MoodPoint(0.3, 0.4), fatigue: Double = 0.2, energy: Double? = null,
                      substances: List<SubstanceDose> = emptyList(), emotion: ManualEmotion? = null) =
        ManualCheckIn(mood, fatigue, substances, energy, emotion)

    private fun measured(valence: Double?, arousal: Double?, raw: Map<String, Double> = emptyMap(), copies: Int = 1) =
        UniversalMeasurement(provider = MeasurementProvider.HEALTH_CONNECT, capabilities = emptySet(),
            valenceSignals = List(copies) { NormalizedSignal(valence, 1.0) }, arousalSignals = List(copies) { NormalizedSignal(arousal, 1.0) },
            explanation = emptyList(), rawContext = raw)

    @Test
    fun fromManualRejectsNonFiniteOrOutOfRangeInput() {
        // NaN or infinite mood, fatigue above 1, and energy below 0 or NaN are all rejected.
        listOf(check(mood = MoodPoint(Double.NaN, 0.0)), check(mood = MoodPoint(0.0, Double.POSITIVE_INFINITY)), check(fatigue = 1.01),
            check(fatigue = Double.NaN), check(energy = -0.1), check(energy = Double.NaN)).forEach {
            assertThrows(IllegalArgumentException::class.java) { fromManual(it) }
        }
        // The boundary values, fatigue 1.0 and energy 0.0, are accepted.
        fromManual(check(fatigue = 1.0, energy = 0.0))
    }

    @Test
    fun fromManualWithoutEnergyBlendsMoodFatigueAndSubstances() {
        // Coffee 2.5 and water 1.0 are positive doses. Alcohol 0.0 is not, and it shows up in
        // neither the raw context nor the average.
        val m = fromManual(check(substances = listOf(SubstanceDose(COFFEE, 2.5), SubstanceDose(WATER, 1.0), SubstanceDose(ALCOHOL, 0.0))))
        // Intensity 0.5 gives mood confidence 0.725; water adds 0 but counts toward the substance average.
        val moodConfidence = m.valenceSignals.single().confidence
        assertEquals(0.725, moodConfidence, 1e-12)
        // The arousal signals are mood Y 0.4, the fatigue signal 0.6 from fatigue 0.2, and the
        // substance term averaged over two doses.
        m.arousalSignals.map { it.value!! }.zip(listOf(0.4, 0.6, 0.55 * tanh(1.0) * 0.65 / 2)).forEach { (a, e) -> assertEquals(e, a, 1e-9) }
        // The weights are 0.72, 0.20 and 0.08. The mood signal reuses the mood confidence, and the
        // others have fixed confidences of 0.82 and 0.55.
        assertEquals(listOf(0.72 to moodConfidence, 0.20 to 0.82, 0.08 to 0.55), m.arousalSignals.map { it.weight to it.confidence })
        assertTrue(SignalCapability.SUBSTANCE_CONTEXT in m.capabilities)
        assertEquals(mapOf("manualValence" to 0.3, "manualArousal" to 0.4, "fatigue" to 0.2, "substance.coffee" to 2.5, "substance.water" to 1.0), m.rawContext)
        assertEquals(listOf("Duygu öz bildirimi", "Yorgunluk: %20", "Tüketim yalnızca beden aktivasyonu bağlamına eklendi"), m.explanation)
        // Exposure saturates at direction × maximum; no positive dose gives no substance signal or capability.
        assertEquals(0.55 * 0.65, fromManual(check(substances = listOf(SubstanceDose(COFFEE, 100.0)))).arousalSignals[2].value!!, 1e-9)
        val none = fromManual(check(substances = listOf(SubstanceDose(NICOTINE, 0.0))))
        assertNull(none.arousalSignals[2].value)
        assertFalse(SignalCapability.SUBSTANCE_CONTEXT in none.capabilities)
    }

    @Test
    fun fromManualEnergyReplacesArousalAndWinsInEvaluate() {
        val m = fromManual(check(mood = MoodPoint(1.0, 1.0), energy = 0.678, emotion = ManualEmotion.CALM, substances = listOf(SubstanceDose(NICOTINE, 1.0))))
        // A reported energy replaces all arousal signals with one: 2 × 0.678 − 1 = 0.356.
        assertEquals(0.356, m.arousalSignals.single().value!!, 1e-9)
        // The explanation shows the energy as a percentage rounded down, 67.8 becoming 67.
        assertEquals(listOf("Duygu öz bildirimi: Sakin", "Enerji öz bildirimi: %67", "Yorgunluk: %20",
            "Tüketim bağlamı kaydedildi; belirttiğin enerji değiştirilmedi"), m.explanation)
        // Energy 0.5 maps to arousal 0 and BALANCED although mood Y is at its maximum.
        val r = evaluate(fromManual(check(mood = MoodPoint(1.0, 1.0), energy = 0.5, emotion = ManualEmotion.AMAZED)))
        assertEquals(0.0, r.arousalScore, 1e-12)
        assertEquals(POSITIVE to BALANCED, r.valence to r.arousal)
        assertEquals("Hayranlıkla şaşırmış", r.title)
        // The body level is 1 − fatigue 0.2 = 0.8.
        assertEquals(0.8, r.bodyLevel!!, 1e-12)
    }

    @Test
    fun evaluateBandsFollowTheThresholdsAndManualEnergy() {
        fun bands(v: Double?, a: Double?, raw: Map<String, Double> = emptyMap()) = evaluate(measured(v, a, raw)).let { it.valence to it.arousal }
        // Valence bands at ±0.15, and arousal is HIGH from 0.35 and LOW from −0.17. Missing values
        // give NEUTRAL and BALANCED.
        assertEquals(listOf(POSITIVE to HIGH, NEUTRAL to BALANCED, NEUTRAL to BALANCED, NEGATIVE to LOW, NEUTRAL to BALANCED),
            listOf(bands(0.15, 0.35), bands(0.14, 0.34), bands(-0.14, -0.16), bands(-0.15, -0.17), bands(null, null)))
        // Manual energy overrides an opposite arousal score.
        assertEquals(listOf(LOW, BALANCED, BALANCED, HIGH),
            listOf(0.29, 0.3, 0.69, 0.7).map { bands(0.0, if (it < 0.5) 1.0 else -1.0, mapOf("manualEnergy" to it)).second })
        // Weighted by weight: (0.5 × 1 − 1 × 0.5) / 1.5 = 0.
        assertEquals(0.0, AdaptiveMoodEngine.fuse(listOf(NormalizedSignal(0.5, 1.0), NormalizedSignal(-1.0, 0.5)))!!, 1e-12)
        assertEquals(1.0, AdaptiveMoodEngine.fuse(listOf(NormalizedSignal(3.0, 1.0), NormalizedSignal(-1.0, -2.0)))!!, 1e-12)
        // A zero-confidence signal and a null value leave nothing to fuse, so the result is null.
        assertNull(AdaptiveMoodEngine.fuse(listOf(NormalizedSignal(0.5, 1.0, 0.0), NormalizedSignal(null, 1.0))))
    }

    @Test
    fun evaluateTitlesEveryBandPairAndPrefersTheReportedEmotion() {
        val titles = listOf(0.5, 0.0, -0.5).flatMap { v -> listOf(0.5, 0.0, -0.5).map { a -> evaluate(measured(v, a)).title } }
        // Rows run valence 0.5, 0 and −0.5, and within each row arousal runs 0.5, 0 and −0.5.
        assertEquals(listOf("Enerjik", "Sakin", "Sakin", "Heyecanlı", "Rahat", "Tükenmiş", "Gergin", "Keyifsiz", "Keyifsiz"), titles)
        // A reported emotion's title replaces the band-pair title.
        assertEquals("Yalnız", evaluate(measured(0.5, 0.5).copy(reportedEmotion = ManualEmotion.LONELY)).title)
    }

    @Test
    fun confidenceCountsUpToFourUsableSignalsAndManualIsCapped() {
        // Six signals with a peak of 0.5: 0.38 + 4 × 0.07 + 0.2 × 0.5.
        assertEquals(0.76, evaluate(measured(0.5, 0.0, copies = 3)).confidence, 1e-9)
        // Null values, zero weight and zero confidence are not counted.
        val one = measured(1.0, null).copy(arousalSignals = listOf(NormalizedSignal(0.5, 0.0), NormalizedSignal(0.5, 1.0, 0.0)))
        // Only the single valence signal is usable, so 0.38 + 0.07 + 0.2 × 1.0 = 0.65.
        assertEquals(0.65, evaluate(one).confidence, 1e-9)
        val full = measured(1.0, 1.0, copies = 3)
        // Six usable signals count as four: 0.38 + 0.28 + 0.2 × 1.0 = 0.86. The manual provider
        // caps this at 0.78.
        assertEquals(0.86, evaluate(full).confidence, 1e-9)
        assertEquals(0.78, evaluate(full.copy(provider = MeasurementProvider.MANUAL)).confidence, 1e-9)
    }

    @Test
    fun bodyLevelIsOneMinusClampedFatigueAndContextsLoseTheirPrefix() {
        // Fatigue is clamped to 0 to 1 first, so 1.5 gives a body level of 0 and −0.5 gives 1.
        assertEquals(listOf(0.0, 1.0), listOf(1.5, -0.5).map { evaluate(measured(0.0, 0.0, mapOf("fatigue" to it))).bodyLevel })
        // With no fatigue key the body level is null. Only keys with the "bodyContext." prefix
        // become contexts, with the prefix stripped.
        val none = evaluate(measured(0.0, 0.0, mapOf("bodyContext.sleepRest" to 0.7, "other" to 0.1)))
        assertNull(none.bodyLevel)
        assertEquals(mapOf("sleepRest" to 0.7), none.bodyContexts)
    }
}
