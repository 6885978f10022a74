package com.dorvizo.moodmusic.core

import com.dorvizo.moodmusic.core.ManualEmotion.*
import com.dorvizo.moodmusic.core.MusicGoal.MATCH
import com.dorvizo.moodmusic.core.MusicGoal.REGULATE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EmotionFitTest {
    private val energyKeys = listOf("depleted", "low", "balanced", "elevated", "intense")
    private val bodyKeys = listOf("rested", "normal", "active", "postExertion", "fatigued", "sleepDeprived")
    private val contextKeys = listOf("sleepRest", "currentMovement", "accumulatedLoad", "postExercise", "baselineVariation")

    private fun review(schema: Int = 3, labels: List<String> = listOf("happy"), distribution: Map<String, Double> = emptyMap(),
                       energy: List<String> = listOf("A", "K", "G", "U", "K"), body: List<String> = listOf("A", "K", "U", "U", "G", "U"),
                       contexts: List<String> = listOf("A", "K", "G", "U", "A"), gate: String = "lyrics_only_editorial_candidate",
                       confidence: String? = null, verified: Boolean = false) =
        ThreeAxisReview(schema, gate, labels, distribution, energyKeys.zip(energy).toMap(), bodyKeys.zip(body).toMap(),
            contextKeys.zip(contexts).toMap(), confidence, verified)

    private val mixed = mapOf("happy" to 75.0, "sad" to 25.0)
    private fun four(distribution: Map<String, Double> = mixed, contexts: List<String> = listOf("A", "K", "G", "U", "A")) =
        review(4, listOf("happy", "sad"), distribution, contexts = contexts)

    private fun result(arousal: Double = 0.0, body: Double? = null, emotion: ManualEmotion? = null, contexts: Map<String, Double> = emptyMap()) =
        MoodResult("t", ValenceBand.NEUTRAL, ArousalBand.BALANCED, 0.5, emptyList(), 0.0, arousal, emotion, body, bodyContexts = contexts)

    @Test
    fun reviewValidityChecksSchemaGateLabelsAxesAndDistribution() {
        assertTrue(review().valid)
        assertTrue(review(2, listOf("neşeli", "nötr")).valid)
        assertTrue(review(distribution = mapOf("x" to -1.0), contexts = emptyList()).valid)
        assertTrue(four().valid)
        listOf(review(1), review(5), review(gate = "other"), review(labels = emptyList()), review(labels = listOf("happy", "happy")),
            review(labels = listOf("neşeli")), review(2, listOf("happy")), review(energy = listOf("A", "K", "G", "U")),
            review(energy = listOf("A", "K", "G", "U", "X")), review(body = listOf("A", "K", "U", "U", "G", "X")),
            four(mapOf("happy" to 75.0, "sad" to 24.0)), four(mapOf("happy" to 100.0)), four(mapOf("happy" to 100.0, "sad" to 0.0)),
            four(contexts = listOf("A", "K", "G", "U")))
            .forEachIndexed { i, it -> assertFalse("case $i", it.valid) }
        assertEquals(0.03, review(confidence = "high", verified = true).editorialEvidenceBonus, 0.0)
        assertEquals(0.015, review(confidence = "medium", verified = true).editorialEvidenceBonus, 0.0)
        assertEquals(0.0, review(confidence = "high").editorialEvidenceBonus, 0.0)
        assertEquals(0.0, review(1, confidence = "high", verified = true).editorialEvidenceBonus, 0.0)
    }

    @Test
    fun energyKeyComesFromObservedEnergyForMatchAndTargetForRegulate() {
        fun energy(arousal: Double, goal: MusicGoal = MATCH, target: Double = 0.5) = review().evaluate(result(arousal), goal, target, 0.0)!!.energy
        assertEquals(0.5, energy(-0.58)!!, 0.0)
        assertEquals(0.85, energy(0.9, REGULATE, target = 0.21)!!, 0.0)
        assertEquals(0.15, energy(0.0)!!, 0.0)
        assertNull(energy(0.4))
        assertEquals(0.5, energy(1.0)!!, 0.0)
        assertNull(review(1).evaluate(result(), MATCH, 0.5, 0.0))
    }

    @Test
    fun bodyFitUsesFatigueBandsOrObservedContextsAndAPoorFitPenalizes() {
        fun fit(body: Double?, goal: MusicGoal = REGULATE) = review().evaluate(result(body = body), goal, 0.21, 0.0)!!
        assertEquals(0.85, fit(0.8).body!!, 0.0)
        assertEquals(0.5, fit(0.5).body!!, 0.0)
        assertNull(fit(null).body)
        fit(0.3).run { assertEquals(0.15, body!!, 0.0); assertEquals(0.08, penalty, 1e-12); assertEquals(0.5, energy!!, 0.0) }
        assertEquals(0.06, fit(0.3, MATCH).penalty, 1e-12)
        assertEquals(0.0, fit(0.5).penalty, 0.0)

        fun contexts(body: Double?, contexts: Map<String, Double>) = four().evaluate(result(body = body, contexts = contexts), MATCH, 0.5, 0.0)!!.body
        val seen = mapOf("currentMovement" to 0.4, "postExercise" to 0.5, "unknown" to 1.0, "accumulatedLoad" to 0.59)
        assertEquals(0.5, contexts(0.3, seen)!!, 0.0)
        assertEquals(0.15, contexts(0.3, seen + ("accumulatedLoad" to 0.6))!!, 0.0)
        assertEquals(0.85, contexts(0.3, emptyMap())!!, 0.0)
        assertNull(contexts(0.5, mapOf("postExercise" to 1.0)))
    }

    @Test
    fun moodFitMatchesTheReportedEmotionOrItsTone() {
        fun mood(review: ThreeAxisReview, goal: MusicGoal, valence: Double = 0.0, emotion: ManualEmotion? = JOYFUL) =
            review.evaluate(result(emotion = emotion), goal, 0.5, valence)!!.mood
        assertEquals(0.80, mood(review(labels = listOf("happy", "sad")), MATCH)!!, 1e-12)
        assertEquals(0.65, mood(four(), MATCH)!!, 1e-12)
        assertEquals(0.80, mood(review(2, listOf("huzurlu")), MATCH, emotion = CALM)!!, 1e-12)
        assertEquals(0.55, mood(review(), REGULATE, 0.5)!!, 1e-12)
        assertEquals(0.2, mood(review(), REGULATE, -0.5)!!, 1e-12)
        assertEquals(0.5, mood(review(labels = listOf("happy", "sad")), REGULATE, 0.5)!!, 1e-12)
        assertEquals(0.4625, mood(four(), REGULATE, 0.5)!!, 1e-12)
        assertEquals(0.55, mood(review(2, listOf("nötr")), REGULATE, 0.1)!!, 1e-12)
        assertEquals(0.2, mood(review(2, listOf("nötr")), REGULATE, 0.5)!!, 1e-12)
        assertNull(mood(review(labels = listOf("surprised")), REGULATE))
        assertNull(mood(review(), MATCH, emotion = null))
    }

    @Test
    fun suitabilityRenormalizesPresentAxesAndSubtractsThePenalty() {
        assertEquals(0.6, ReviewFit(0.8, null, 0.5, 0.1).suitability(MATCH), 1e-12)
        assertEquals(0.0, ReviewFit(null, null, null, 0.0).suitability(MATCH), 0.0)
        assertEquals(0.0, ReviewFit(0.1, 0.1, 0.1, 0.5).suitability(REGULATE), 0.0)
        assertEquals(0.5, ReviewFit(1.0, 0.0, null, 0.0).suitability(MATCH), 1e-12)
        assertEquals(0.625, ReviewFit(1.0, 0.0, null, 0.0).suitability(MATCH, relax = true), 1e-12)
    }

    @Test
    fun emotionLabelsResolveWithoutAccentsCaseOrExtraSpaces() {
        assertEquals(HAPPY, EmotionProximity.resolve("happy"))
        assertEquals(HAPPY, EmotionProximity.resolve("Mutlu"))
        assertEquals(CONTENT, EmotionProximity.resolve("  HÂLİNDEN   memnun "))
        assertEquals(ANGRY, EmotionProximity.resolve("Kızgın"))
        assertEquals(SAD, EmotionProximity.resolve("Hüzünlü"))
        assertEquals(STRESSED, EmotionProximity.resolve("gergin"))
        assertEquals(DISAPPOINTED, EmotionProximity.resolve("hayal kırıklığı"))
        assertNull(EmotionProximity.resolve("romantik"))
    }

    @Test
    fun emotionMatchTiersAndTones() {
        assertEquals(listOf(1, -1, -1, -1, 0, null, null), listOf(GRATEFUL, DISAPPOINTED, DRAINED, JEALOUS, INDIFFERENT, SURPRISED, PASSIONATE)
            .map(EmotionProximity::tone))
        assertEquals(0.95, EmotionProximity.match(SAD, SAD), 0.0)
        assertEquals(0.80, EmotionProximity.match(PEACEFUL, CALM), 0.0)
        assertEquals(0.65, EmotionProximity.match(AMUSED, EXCITED), 0.0)
        assertEquals(0.55, EmotionProximity.match(HAPPY, CALM), 0.0)
        assertEquals(0.20, EmotionProximity.match(SURPRISED, PASSIONATE), 0.0)
        assertEquals(0.20, EmotionProximity.match(HAPPY, SAD), 0.0)
    }

    @Test
    fun calibrationMapsMidRankPercentilesAndPullsEnergyAndBodyWithinCaps() {
        val narrow = AxisCalibration((1..39).map { it / 100.0 } + listOf(2.0, Double.NaN))
        assertTrue(narrow.active)
        assertEquals(0.5, narrow.normalScore(0.20)!!, 1e-6)
        assertEquals(1.0, narrow.normalScore(0.9)!!, 0.0)
        assertEquals(0.0, narrow.normalScore(0.0)!!, 0.0)
        listOf(null, Double.NaN, 1.1, -0.1).forEach { assertNull(narrow.normalScore(it)) }
        assertEquals(0.305, narrow.energy(0.20)!!, 1e-6)
        assertEquals(0.51, narrow.energy(0.39)!!, 1e-9)
        assertEquals(0.25, narrow.body(0.20)!!, 1e-9)
        assertEquals(0.10, narrow.body(0.10)!!, 0.0)

        val wide = AxisCalibration((1..99).map { it / 100.0 })
        assertEquals(0.551192, wide.normalScore(0.6)!!, 1e-5)
        assertEquals(0.582917, wide.energy(0.6)!!, 1e-5)
        assertEquals(0.872197, wide.body(0.9)!!, 1e-5)

        // Fewer than 30 usable samples, or fewer than 3 distinct values, leave scores unchanged.
        listOf((1..29).map { it / 100.0 } + listOf(1.5, Double.NaN), List(30) { if (it % 2 == 0) 0.1 else 0.9 }).forEach {
            AxisCalibration(it).run { assertFalse(active); assertEquals(0.2, normalScore(0.2)!!, 0.0) }
        }
    }
}
