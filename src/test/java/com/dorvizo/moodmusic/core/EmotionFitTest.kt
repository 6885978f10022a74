/*
 * Unit tests for scoring reviewed songs against a mood result. They cover ThreeAxisReview validity
 * and its evidence bonus, and `evaluate` producing energy, body and mood fits with a penalty. They
 * also cover `suitability` combining those fits, plus EmotionProximity label resolution and
 * matching, and AxisCalibration mapping raw values to percentile scores. `review` zips letter
 * grades onto fixed key lists, `four` builds a schema-4 review with a label distribution, and
 * `result` builds a MoodResult where only arousal, body level, emotion and contexts vary.
 */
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
    /**
     * `zip` stops at the shorter list, so a grade list one entry short leaves its last key
     * missing. The validity test relies on this.
     */
    private val energyKeys = listOf("depleted", "low", "balanced", "elevated", "intense")
    private val bodyKeys = listOf("rested", "normal", "active", "postExertion", "fatigued", "sleepDeprived")
    private val contextKeys = listOf("sleepRest", "currentMovement", "accumulatedLoad", "postExercise", "baselineVariation")

    private fun review(schema: Int = 3, labels: List<String> = listOf("happy"), distribution: Map<String, Double> = emptyMap(),
                       energy: List<String> = listOf("A", "K", "G", "U", "K"), body: List<String> = listOf("A", "K", "U", "U", "G", "U"),
                       contexts: List<String> = listOf("A", "K", "G", "U", "A"), gate: String = "lyrics_only_editorial_candidate",
                       confidence: String? = null, verified: Boolean = false) =
        ThreeAxisReview(schema, gate, labels, distribution, energyKeys.zip(energy).toMap(), bodyKeys.zip(body).toMap(),
            contextKeys.zip(contexts).toMap(), confidence, verified)

    /**
     * Shares of 75 and 25 add up to 100.
     */
    private val mixed = mapOf("happy" to 75.0, "sad" to 25.0)
    private fun four(distribution: Map<String, Double> = mixed, contexts: List<String> = listOf("A", "K", "G", "U", "A")) =
        review(4, listOf("happy", "sad"), distribution, contexts = contexts)

    private fun result(arousal: Double = 0.0, body: Double? = null, emotion: ManualEmotion? = null, contexts: Map<String, Double> = emptyMap()) =
        MoodResult("t", ValenceBand.NEUTRAL, ArousalBand.BALANCED, 0.5, emptyList(), 0.0, arousal, emotion, body, bodyContexts = contexts)

    @Test
    fun reviewValidityChecksSchemaGateLabelsAxesAndDistribution() {
        assertTrue(review().valid)
        // A schema-2 review is valid with Turkish labels. A schema-3 review stays valid with empty
        // contexts and an odd distribution.
        assertTrue(review(2, listOf("neşeli", "nötr")).valid)
        assertTrue(review(distribution = mapOf("x" to -1.0), contexts = emptyList()).valid)
        assertTrue(four().valid)
        // The invalid cases are: schemas 1 and 5, another gate, empty or duplicate labels, a label
        // in the wrong language for its schema, a short energy list, an unknown grade "X", shares
        // adding to 99, a single label, a zero share, and a short context list in schema 4. The
        // index is the assertion message.
        listOf(review(1), review(5), review(gate = "other"), review(labels = emptyList()), review(labels = listOf("happy", "happy")),
            review(labels = listOf("neşeli")), review(2, listOf("happy")), review(energy = listOf("A", "K", "G", "U")),
            review(body = listOf("A", "K", "U", "U", "G", "X")), four(mapOf("happy" to 75.0, "sad" to 24.0)), four(mapOf("happy" to 100.0)),
            four(mapOf("happy" to 100.0, "sad" to 0.0)), four(contexts = listOf("A", "K", "G", "U"))).forEachIndexed { i, it -> assertFalse("$i", it.valid) }
        // The bonus is 0.03 for a high, verified review and 0.015 for a medium, verified one. It
        // is 0 when unverified or for schema 1.
        assertEquals(listOf(0.03, 0.015, 0.0, 0.0), listOf(review(confidence = "high", verified = true), review(confidence = "medium", verified = true),
            review(confidence = "high"), review(1, confidence = "high", verified = true)).map { it.editorialEvidenceBonus })
    }

    /**
     * Rounds to six decimals and keeps null as null.
     */
    private fun Double?.r() = this?.let { Math.round(it * 1e6) / 1e6 }

    @Test
    fun energyKeyComesFromObservedEnergyForMatchAndTargetForRegulate() {
        fun energy(arousal: Double, goal: MusicGoal = MATCH) = review().evaluate(result(arousal), goal, 0.21, 0.0)!!.energy
        // MATCH cuts 0.18/0.36/0.6/0.8 on (arousal + 1) / 2; REGULATE cuts 0.22/0.4/0.62/0.8 on the target 0.21.
        assertEquals(listOf(0.5, 0.15, null, 0.5, 0.85), listOf(energy(-0.58), energy(0.0), energy(0.4), energy(1.0), energy(1.0, REGULATE)))
        // A schema-1 review gives no fit at all.
        assertNull(review(1).evaluate(result(), MATCH, 0.5, 0.0))
    }

    @Test
    fun bodyFitUsesFatigueBandsOrObservedContextsAndAPoorFitPenalizes() {
        fun fit(body: Double?, goal: MusicGoal = REGULATE) = review().evaluate(result(body = body), goal, 0.21, 0.0)!!
        // Body level 0.8 lands on "rested" = A → 0.85, 0.5 on "normal" = K → 0.5, and no body
        // level gives no body fit.
        assertEquals(listOf(0.85, 0.5, null), listOf(0.8, 0.5, null).map { fit(it).body })
        assertEquals(0.0, fit(0.5).penalty, 0.0)
        // "G" costs 0.16 (REGULATE) or 0.12 (MATCH) × confidence 0.5 and caps the energy fit at 0.5.
        fit(0.3).run { assertEquals(0.15, body!!, 0.0); assertEquals(0.08, penalty, 1e-12); assertEquals(0.5, energy!!, 0.0) }
        assertEquals(0.06, fit(0.3, MATCH).penalty, 1e-12)
        fun contexts(body: Double?, contexts: Map<String, Double>) = four().evaluate(result(body = body, contexts = contexts), MATCH, 0.5, 0.0)!!.body
        val seen = mapOf("currentMovement" to 0.4, "postExercise" to 0.5, "unknown" to 1.0, "accumulatedLoad" to 0.59)
        // The "unknown" key is ignored. Raising `accumulatedLoad` from 0.59 to 0.6 moves the fit
        // from 0.5 to that context's G grade (0.15). `postExercise` alone at 1.0 gives its U
        // grade, which is null.
        assertEquals(listOf(0.5, 0.15, 0.85, null), listOf(contexts(0.3, seen), contexts(0.3, seen + ("accumulatedLoad" to 0.6)),
            contexts(0.3, emptyMap()), contexts(0.5, mapOf("postExercise" to 1.0))))
    }

    @Test
    fun moodFitMatchesTheReportedEmotionOrItsTone() {
        // The target is fixed at 0.5. The valence parameter and reported emotion vary, with JOYFUL
        // as the default.
        fun mood(review: ThreeAxisReview, goal: MusicGoal, valence: Double = 0.0, emotion: ManualEmotion? = JOYFUL) =
            review.evaluate(result(emotion = emotion), goal, 0.5, valence)!!.mood.r()
        val two = review(labels = listOf("happy", "sad"))
        val neutral = review(2, listOf("nötr"))
        // For the schema-4 review under MATCH, the shares weight the label matches: 0.75 × 0.8 +
        // 0.25 × 0.2 = 0.65. Under REGULATE with valence 0.5 it is 0.75 × 0.55 + 0.25 × 0.2 =
        // 0.4625. An unresolved tone, or no reported emotion under MATCH, gives null.
        assertEquals(listOf(0.8, 0.65, 0.8, 0.55, 0.2, 0.5, 0.4625, 0.55, 0.2, null, null), listOf(mood(two, MATCH), mood(four(), MATCH),
            mood(review(2, listOf("huzurlu")), MATCH, emotion = CALM), mood(review(), REGULATE, 0.5), mood(review(), REGULATE, -0.5),
            mood(two, REGULATE, 0.5), mood(four(), REGULATE, 0.5), mood(neutral, REGULATE, 0.1), mood(neutral, REGULATE, 0.5),
            mood(review(labels = listOf("surprised")), REGULATE), mood(review(), MATCH, emotion = null)))
    }

    @Test
    fun suitabilityRenormalizesPresentAxesAndSubtractsThePenalty() {
        assertEquals(0.6, ReviewFit(0.8, null, 0.5, 0.1).suitability(MATCH), 1e-12)
        // With no present axes the result is 0.
        assertEquals(0.0, ReviewFit(null, null, null, 0.0).suitability(MATCH), 0.0)
        // Fits of 0.1 minus a 0.5 penalty come out at 0.0, not negative.
        assertEquals(0.0, ReviewFit(0.1, 0.1, 0.1, 0.5).suitability(REGULATE), 0.0)
        assertEquals(0.5, ReviewFit(1.0, 0.0, null, 0.0).suitability(MATCH), 1e-12)
        // `relax` raises the same fits from 0.5 to 0.625.
        assertEquals(0.625, ReviewFit(1.0, 0.0, null, 0.0).suitability(MATCH, relax = true), 1e-12)
    }

    @Test
    fun emotionLabelsResolveLooselyAndMatchInFallingTiers() {
        // Resolution ignores case and extra spaces and accepts several wordings for one emotion. A
        // label it does not know resolves to null.
        assertEquals(listOf(HAPPY, HAPPY, CONTENT, ANGRY, SAD, DISAPPOINTED, null),
            listOf("happy", "Mutlu", "  HÂLİNDEN   memnun ", "Kızgın", "Hüzünlü", "hayal kırıklığı", "romantik").map(EmotionProximity::resolve))
        // The tone is +1, −1 or 0, or null for emotions without one.
        assertEquals(listOf(1, -1, -1, 0, null, null), listOf(GRATEFUL, DRAINED, JEALOUS, INDIFFERENT, SURPRISED, PASSIONATE).map(EmotionProximity::tone))
        // The tiers fall from 0.95 for the same emotion through 0.80, 0.65 and 0.55, down to 0.20
        // for unrelated or opposite pairs.
        assertEquals(listOf(0.95, 0.80, 0.65, 0.55, 0.20, 0.20), listOf(SAD to SAD, PEACEFUL to CALM, AMUSED to EXCITED, HAPPY to CALM,
            SURPRISED to PASSIONATE, HAPPY to SAD).map { (a, b) -> EmotionProximity.match(a, b) })
    }

    @Test
    fun calibrationMapsMidRankPercentilesAndPullsEnergyAndBodyWithinCaps() {
        // These are 39 in-range samples plus one out-of-range value and a NaN, which is enough for
        // calibration to be active.
        val narrow = AxisCalibration((1..39).map { it / 100.0 } + listOf(2.0, Double.NaN))
        assertTrue(narrow.active)
        // The median of 0.01..0.39 is z = 0; the extremes clamp; energy and body pulls hit their caps (0.12, 0.05).
        assertEquals(listOf(0.5, 1.0, 0.0, 0.305, 0.51, 0.25, 0.1), listOf(narrow.normalScore(0.2), narrow.normalScore(0.9),
            narrow.normalScore(0.0), narrow.energy(0.2), narrow.energy(0.39), narrow.body(0.2), narrow.body(0.1)).map { it.r() })
        // Null, NaN, and values outside 0 to 1 all give null.
        listOf(null, Double.NaN, 1.1, -0.1).forEach { assertNull(narrow.normalScore(it)) }
        val wide = AxisCalibration((1..99).map { it / 100.0 })
        assertEquals(listOf(0.55119, 0.58292, 0.8722), listOf(wide.normalScore(0.6), wide.energy(0.6), wide.body(0.9)).map { Math.round(it!! * 1e5) / 1e5 })
        // Fewer than 30 usable samples, or fewer than 3 distinct values, leave scores unchanged.
        listOf((1..29).map { it / 100.0 } + listOf(1.5, Double.NaN), List(30) { if (it % 2 == 0) 0.1 else 0.9 }).forEach {
            AxisCalibration(it).run { assertFalse(active); assertEquals(0.2, normalScore(0.2)!!, 0.0) }
        }
    }
}
