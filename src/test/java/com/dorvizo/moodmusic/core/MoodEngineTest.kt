package com.dorvizo.moodmusic.core

import com.dorvizo.moodmusic.core.ArousalBand.*
import com.dorvizo.moodmusic.core.ValenceBand.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.math.tanh

class MoodEngineTest {
    private fun check(mood: MoodPoint = MoodPoint(0.3, 0.4), fatigue: Double = 0.2, energy: Double? = null,
                      substances: List<SubstanceDose> = emptyList(), emotion: ManualEmotion? = null) =
        ManualCheckIn(mood, fatigue, substances, energy, emotion)

    private fun measured(valence: Double?, arousal: Double?, raw: Map<String, Double> = emptyMap(),
                         provider: MeasurementProvider = MeasurementProvider.HEALTH_CONNECT) =
        UniversalMeasurement(provider = provider, capabilities = emptySet(),
            valenceSignals = listOf(NormalizedSignal(valence, 1.0)), arousalSignals = listOf(NormalizedSignal(arousal, 1.0)),
            explanation = emptyList(), rawContext = raw)

    @Test
    fun fromManualRejectsNonFiniteOrOutOfRangeInput() {
        listOf(check(mood = MoodPoint(Double.NaN, 0.0)), check(mood = MoodPoint(0.0, Double.POSITIVE_INFINITY)),
            check(fatigue = 1.01), check(fatigue = -0.01), check(fatigue = Double.NaN),
            check(energy = 1.2), check(energy = Double.NaN)).forEach {
            assertThrows(IllegalArgumentException::class.java) { AdaptiveMoodEngine.fromManual(it) }
        }
        AdaptiveMoodEngine.fromManual(check(fatigue = 1.0, energy = 0.0))
    }

    @Test
    fun fromManualWithoutEnergyBlendsMoodFatigueAndSubstances() {
        val m = AdaptiveMoodEngine.fromManual(check(substances = listOf(SubstanceDose(SubstanceKind.COFFEE, 2.5),
            SubstanceDose(SubstanceKind.WATER, 1.0), SubstanceDose(SubstanceKind.ALCOHOL, 0.0))))
        assertEquals(MeasurementProvider.MANUAL, m.provider)
        // Intensity 0.5 gives mood confidence 0.725; water counts 0 toward the substance average.
        m.valenceSignals.single().run { assertEquals(0.3, value!!, 0.0); assertEquals(1.0, weight, 0.0); assertEquals(0.725, confidence, 1e-12) }
        val coffee = 0.55 * tanh(1.0) * 0.65
        m.arousalSignals.map { it.value!! }.zip(listOf(0.4, 0.6, coffee / 2)).forEach { (a, e) -> assertEquals(e, a, 1e-9) }
        assertEquals(listOf(0.72 to 0.725, 0.20 to 0.82, 0.08 to 0.55), m.arousalSignals.map { it.weight to it.confidence })
        assertEquals(setOf(SignalCapability.SELF_REPORTED_MOOD, SignalCapability.FATIGUE, SignalCapability.SUBSTANCE_CONTEXT), m.capabilities)
        assertEquals(mapOf("manualValence" to 0.3, "manualArousal" to 0.4, "fatigue" to 0.2, "substance.coffee" to 2.5,
            "substance.water" to 1.0), m.rawContext)
        assertEquals(listOf("Duygu öz bildirimi", "Yorgunluk: %20", "Tüketim yalnızca beden aktivasyonu bağlamına eklendi"), m.explanation)

        // More exposure never lowers the activation, and it saturates at direction × maximum.
        val heavy = AdaptiveMoodEngine.fromManual(check(substances = listOf(SubstanceDose(SubstanceKind.COFFEE, 100.0))))
        assertEquals(0.55 * 0.65, heavy.arousalSignals[2].value!!, 1e-9)
        val none = AdaptiveMoodEngine.fromManual(check())
        assertNull(none.arousalSignals[2].value)
        assertEquals(setOf(SignalCapability.SELF_REPORTED_MOOD, SignalCapability.FATIGUE), none.capabilities)
    }

    @Test
    fun fromManualEnergyReplacesArousalAndWinsInEvaluate() {
        val m = AdaptiveMoodEngine.fromManual(check(mood = MoodPoint(1.0, 1.0), energy = 0.678, emotion = ManualEmotion.CALM,
            substances = listOf(SubstanceDose(SubstanceKind.NICOTINE, 1.0))))
        assertEquals(1, m.arousalSignals.size)
        assertEquals(0.356, m.arousalSignals[0].value!!, 1e-9)
        assertEquals(0.678, m.rawContext["manualEnergy"])
        assertEquals(listOf("Duygu öz bildirimi: Sakin", "Enerji öz bildirimi: %67", "Yorgunluk: %20",
            "Tüketim bağlamı kaydedildi; belirttiğin enerji değiştirilmedi"), m.explanation)

        // Energy 0.5 maps to arousal 0 and BALANCED even though mood Y is at its maximum.
        val r = AdaptiveMoodEngine.evaluate(AdaptiveMoodEngine.fromManual(check(mood = MoodPoint(1.0, 1.0), energy = 0.5,
            emotion = ManualEmotion.AMAZED)))
        assertEquals(0.0, r.arousalScore, 1e-12)
        assertEquals(BALANCED, r.arousal)
        assertEquals(POSITIVE, r.valence)
        assertEquals("Hayranlıkla şaşırmış", r.title)
        assertEquals(ManualEmotion.AMAZED, r.reportedEmotion)
        assertEquals(0.8, r.bodyLevel!!, 1e-12)
    }

    @Test
    fun evaluateBandsFollowTheThresholdsAndManualEnergy() {
        fun bands(v: Double?, a: Double?, raw: Map<String, Double> = emptyMap()) =
            AdaptiveMoodEngine.evaluate(measured(v, a, raw)).let { it.valence to it.arousal }
        assertEquals(POSITIVE to HIGH, bands(0.15, 0.35))
        assertEquals(NEUTRAL to BALANCED, bands(0.14, 0.34))
        assertEquals(NEUTRAL to BALANCED, bands(-0.14, -0.16))
        assertEquals(NEGATIVE to LOW, bands(-0.15, -0.17))
        assertEquals(NEUTRAL to BALANCED, bands(null, null))
        assertEquals(listOf(LOW, BALANCED, BALANCED, HIGH), listOf(0.29, 0.3, 0.69, 0.7).map {
            bands(0.0, if (it < 0.5) 1.0 else -1.0, mapOf("manualEnergy" to it)).second
        })
        // Weighted fuse: 0.5 (weight 1) and -1 (weight 0.5) cancel; values are clamped to -1..1.
        assertEquals(0.0, AdaptiveMoodEngine.fuse(listOf(NormalizedSignal(0.5, 1.0), NormalizedSignal(-1.0, 0.5)))!!, 1e-12)
        assertEquals(1.0, AdaptiveMoodEngine.fuse(listOf(NormalizedSignal(3.0, 1.0), NormalizedSignal(-1.0, -2.0)))!!, 1e-12)
        assertNull(AdaptiveMoodEngine.fuse(listOf(NormalizedSignal(0.5, 1.0, 0.0), NormalizedSignal(null, 1.0))))
    }

    @Test
    fun evaluateTitlesEveryBandPairAndPrefersTheReportedEmotion() {
        val titles = listOf(0.5, 0.0, -0.5).flatMap { v -> listOf(0.5, 0.0, -0.5).map { a ->
            AdaptiveMoodEngine.evaluate(measured(v, a)).title } }
        assertEquals(listOf("Enerjik", "Sakin", "Sakin", "Heyecanlı", "Rahat", "Tükenmiş", "Gergin", "Keyifsiz", "Keyifsiz"), titles)
        val reported = measured(0.5, 0.5).copy(reportedEmotion = ManualEmotion.LONELY)
        assertEquals("Yalnız", AdaptiveMoodEngine.evaluate(reported).title)
    }

    @Test
    fun confidenceCountsUsableSignalsAndIsCappedByProvider() {
        fun confidence(m: UniversalMeasurement) = AdaptiveMoodEngine.evaluate(m).confidence
        // At most 4 signals count: six with a peak of 0.5 give 0.38 + 0.28 + 0.10.
        val half = measured(0.5, 0.0).let { it.copy(valenceSignals = it.valenceSignals * 3, arousalSignals = it.arousalSignals * 3) }
        assertEquals(0.76, confidence(half), 1e-9)
        // Null values, zero weight and zero confidence are not counted.
        val one = measured(1.0, null).copy(arousalSignals = listOf(NormalizedSignal(0.5, 0.0), NormalizedSignal(0.5, 1.0, 0.0)))
        assertEquals(0.65, confidence(one), 1e-9)
        val six = measured(1.0, 1.0).let { it.copy(valenceSignals = it.valenceSignals * 3, arousalSignals = it.arousalSignals * 3) }
        assertEquals(0.86, confidence(six), 1e-9)
        assertEquals(0.78, confidence(six.copy(provider = MeasurementProvider.MANUAL)), 1e-9)
    }

    @Test
    fun bodyLevelIsOneMinusClampedFatigueAndContextsLoseTheirPrefix() {
        fun body(raw: Map<String, Double>) = AdaptiveMoodEngine.evaluate(measured(0.0, 0.0, raw))
        assertEquals(0.8, body(mapOf("fatigue" to 0.2)).bodyLevel!!, 1e-12)
        assertEquals(0.0, body(mapOf("fatigue" to 1.5)).bodyLevel!!, 1e-12)
        assertEquals(1.0, body(mapOf("fatigue" to -0.5)).bodyLevel!!, 1e-12)
        val none = body(mapOf("bodyContext.sleepRest" to 0.7, "other" to 0.1))
        assertNull(none.bodyLevel)
        assertEquals(mapOf("sleepRest" to 0.7), none.bodyContexts)
    }

    private operator fun List<NormalizedSignal>.times(n: Int) = List(n) { this }.flatten()
}
