package com.dorvizo.moodmusic.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RankingTest {
    private val lyrics = MusicSelection(MusicGoal.MATCH, MusicAnalysis.LYRICS)
    // Energy 0.5 on a neutral result (target 0.5, valence 0): 0.9 × (0.55·0.34 + 0.85·0.40 + 0.432·0.16 + 0.10) + 0.06.
    private val base = 0.686508

    private fun song(id: String, artist: String = id.uppercase(), energy: Double = 0.5, lyrics: Boolean = true,
                     audio: SongAudio? = null, key: String = id, plays: Long = 0) =
        CatalogSong(id, "T$id", artist, 0.0, energy, 0.04, 1.0, lyrics, emptyList(), emptyList(), audio, null, key, plays)

    private fun result(valence: Double = 0.0, arousal: Double = 0.0, emotion: ManualEmotion? = null, body: Double? = null,
                       at: Instant = Instant.now()) =
        MoodResult("t", ValenceBand.NEUTRAL, ArousalBand.BALANCED, 0.7, emptyList(), valence, arousal, emotion, body, at)

    private fun rank(songs: List<CatalogSong>, selection: MusicSelection = lyrics, seed: Int = 1, limit: Int = 25,
                     exposure: ExposureHistory = ExposureHistory(), tuning: RecommendationTuning = RecommendationTuning(),
                     feedback: Map<String, Int> = emptyMap()) =
        CatalogMusicEngine.rank(songs, result(), selection, seed, limit, exposure, tuning, feedback)

    @Test
    fun rankFiltersByArtistAnalysisNearTopScoreAndRecording() {
        val songs = listOf(song("a", "A"), song("a2", "A"), song("z"), song("mute", lyrics = false),
            song("c", lyrics = false, audio = SongAudio(0.5, 0.5, 0.5, 0.0, 1.0)),
            song("far", energy = 0.0), song("dup", energy = 0.3, key = "a"))
        fun ids(selection: MusicSelection, limit: Int = 25) = rank(songs, selection, limit = limit).map { it.song.id }.toSet()
        assertEquals(setOf("a", "a2", "z"), ids(lyrics))
        assertEquals(setOf("a", "a2", "z", "c"), ids(lyrics.copy(analysis = MusicAnalysis.AUDIO_LYRICS)))
        assertEquals(setOf("a", "a2"), ids(lyrics.copy(artist = "A")))
        assertEquals(emptySet<String>(), ids(lyrics.copy(artist = "C")))
        assertEquals(setOf("c"), ids(MusicSelection(MusicGoal.MATCH, MusicAnalysis.AUDIO_LYRICS, "C")))
        assertEquals(2, ids(lyrics, limit = 2).size)
        assertEquals(emptySet<String>(), ids(lyrics, limit = 0))
        assertEquals(base, rank(songs).first { it.song.id == "a" }.score, 1e-9)
    }

    @Test
    fun exposureAndArtistPenaltiesLowerScoresAndDeferSeenSongs() {
        val songs = listOf(song("p"), song("q"), song("r"), song("s", " S "), song("t"))
        val exposure = ExposureHistory(counts = mapOf("p" to 2, "q" to 10), recent = setOf("r"), artistCounts = mapOf("s" to 3, "t" to 10))
        val ranked = rank(songs, exposure = exposure)
        val scores = ranked.associate { it.song.id to it.score }
        // Exposure 0.03 per play capped at 0.18, recent 0.10, artist 0.01 per play capped at 0.06.
        mapOf("p" to 0.06, "q" to 0.18, "r" to 0.10, "s" to 0.03, "t" to 0.06).forEach { (id, penalty) ->
            assertEquals(id, base - penalty, scores.getValue(id), 1e-9)
        }
        assertEquals(setOf("s", "t"), ranked.take(2).map { it.song.id }.toSet())
        // An invalid tuning falls back to the defaults; a valid one is applied.
        val onlyP = ExposureHistory(counts = mapOf("p" to 2))
        assertEquals(base - 0.06, rank(songs, exposure = onlyP, tuning = RecommendationTuning(exposureStep = 0.5)).first { it.song.id == "p" }.score, 1e-9)
        assertEquals(base - 0.10, rank(songs, exposure = onlyP, tuning = RecommendationTuning(exposureStep = 0.05)).first { it.song.id == "p" }.score, 1e-9)
    }

    @Test
    fun feedbackIsClampedToAQuarterStepAndPopularityIsLogScaled() {
        val songs = listOf(song("p", plays = 999), song("q", plays = 99), song("r", plays = -5))
        val scores = rank(songs, feedback = mapOf("p" to 5, "q" to -3)).associate { it.song.id to it.score }
        assertEquals(base + 0.05 + 0.025, scores.getValue("p"), 1e-9)
        assertEquals(base + kotlin.math.ln(100.0) / kotlin.math.ln(1000.0) * 0.05 - 0.025, scores.getValue("q"), 1e-9)
        assertEquals(base, scores.getValue("r"), 1e-9)
    }

    @Test
    fun theSeedMakesTheOrderReproducible() {
        val songs = (1..10).map { song("s$it") }
        val first = rank(songs, seed = 7).map { it.song.id }
        assertEquals(first, rank(songs, seed = 7).map { it.song.id })
        assertNotEquals(first, rank(songs, seed = 8).map { it.song.id })
    }

    private fun candidate(id: String, artist: String, score: Double = 0.8, energy: Double = 0.5) = PlaylistCandidate(id, artist, score, energy)

    @Test
    fun sequencerSpacesArtistsAndAnUnnamedSongResetsSpacing() {
        fun order(vararg c: PlaylistCandidate) = PlaylistSequencer.sequence(c.toList(), 0.5, 0.5, 0.0, false).map { it.id }
        // Accents, case and spacing name the same artist.
        assertEquals(listOf("a1", "b", "a2"), order(candidate("a1", "Ábc", 0.90), candidate("a2", " abc  ", 0.89), candidate("b", "B", 0.85)))
        assertEquals(listOf("a1", "blank", "a2", "b"), order(candidate("a1", "A", 0.95), candidate("blank", " ", 0.94),
            candidate("a2", "A", 0.93), candidate("b", "B", 0.86)))
        // Deferred songs come last; the limit cuts the list.
        assertEquals(listOf("b", "a1"), PlaylistSequencer.sequence(listOf(candidate("a1", "A", 0.9), candidate("b", "B", 0.5)),
            0.5, 0.5, 0.0, false, deferredIDs = setOf("a1")).map { it.id })
        assertEquals(1, PlaylistSequencer.sequence(listOf(candidate("a", "A"), candidate("b", "B")), 0.5, 0.5, 0.0, false, limit = 1).size)
    }

    @Test
    fun gradualJourneyStartsNearActivationWithinTheFatigueRadius() {
        val pool = listOf(0.9, 0.6, 0.5, 0.4, 0.3).mapIndexed { i, e -> candidate("e$e", "artist$i", energy = e) }
        fun energies(gradual: Boolean, fatigue: Double = 0.0) =
            PlaylistSequencer.sequence(pool, 0.6, 0.1, fatigue, gradual, limit = 4).map { it.energy }
        // Start 0.1 is pulled to 0.6 − 0.3 and the energy rises toward the goal.
        assertEquals(listOf(0.3, 0.4, 0.6), energies(true).take(3))
        // Fatigue ≥ 0.62 narrows the radius to 0.12: the start is 0.48.
        assertEquals(0.5, energies(true, fatigue = 0.7).first(), 0.0)
        assertEquals(0.9, energies(false).first(), 0.0)
    }

    private fun at(hour: Int, minute: Int = 0) = LocalDate.of(2024, 3, 1).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant()

    @Test
    fun manualStateRulesRunBeforeScoringAndNightFavoursReflection() {
        fun state(emotion: ManualEmotion?, arousal: Double, body: Double? = 0.5, time: Instant = at(12)) =
            ManualMusicTarget.state(result(arousal = arousal, emotion = emotion, body = body, at = time))
        assertEquals("lowBattery", state(ManualEmotion.SAD, 0.0))
        assertEquals("gentleRecovery", state(ManualEmotion.SAD, 0.0, body = 0.6))
        assertEquals("focusedFlow", state(ManualEmotion.SAD, 0.06))
        assertEquals("tensionRelease", state(ManualEmotion.ANXIOUS, -0.3))
        assertEquals("controlledIntensity", state(ManualEmotion.ANGRY, -0.3))
        assertEquals("joyfulCharge", state(ManualEmotion.HAPPY, -0.2))
        assertEquals("calmBalance", state(ManualEmotion.CALM, -0.3))
        assertNotEquals("controlledIntensity", state(ManualEmotion.ANGRY, -0.4))
        listOf(at(21) to "nightReflection", at(5, 59) to "nightReflection", at(20, 59) to "gentleRecovery", at(6) to "gentleRecovery")
            .forEach { (time, expected) -> assertEquals(time.toString(), expected, state(null, -1.0, body = 0.0, time = time)) }
    }

    @Test
    fun targetsFollowTheStateAndGoal() {
        fun target(emotion: ManualEmotion?, valence: Double, arousal: Double, body: Double?, goal: MusicGoal) =
            CatalogMusicEngine.target(result(valence, arousal, emotion, body, at(12)), goal)
        fun assertTarget(energy: Double, valence: Double, actual: MusicTarget) {
            assertEquals(energy, actual.energy, 1e-9); assertEquals(valence, actual.valence, 1e-9)
        }
        // calmBalance: MATCH stays 88% on the mood; REGULATE lifts low energy and pulls valence toward 0.38.
        assertTarget(0.2904, -0.3776, target(ManualEmotion.CALM, -0.5, -0.4, 1.0, MusicGoal.MATCH))
        assertTarget(0.39304, -0.0908, target(ManualEmotion.CALM, -0.5, -0.4, 1.0, MusicGoal.REGULATE))
        // tensionRelease with level 0.5: energy 0.7 − 0.08 − 0.05, pull 0.36.
        assertTarget(0.5128, 0.168304, target(ManualEmotion.ANXIOUS, 0.0, 0.4, 0.5, MusicGoal.REGULATE))
        // Without a body level the catalog's own formula applies.
        assertTarget(0.326, -0.236, target(ManualEmotion.CALM, -0.5, -0.6, null, MusicGoal.REGULATE))
        assertTarget(0.2, -0.5, target(null, -0.5, -0.6, 1.0, MusicGoal.MATCH))
        assertFalse(ManualMusicTarget.gradual(result(-0.5, -0.4, ManualEmotion.CALM, 1.0)))
        assertTrue(ManualMusicTarget.gradual(result(0.0, 0.4, ManualEmotion.ANXIOUS, 0.5)))
    }

    @Test
    fun tuningValidityWindowAndRelaxedWeights() {
        val ok = RecommendationTuning()
        assertTrue(ok.valid)
        assertTrue(ok.copy(exposureDays = 1, exposureStep = 0.05, exposureCap = 0.2, recentPenalty = 0.1, artistStep = 0.02,
            artistCap = 0.08, highEnergyWeightScale = 0.5, revision = "r".repeat(64)).valid)
        listOf(ok.copy(revision = " "), ok.copy(revision = "r".repeat(65)), ok.copy(matchWeights = AxisWeights(0.5, 0.5, 0.5)),
            ok.copy(regulateWeights = AxisWeights(Double.NaN, 0.5, 0.5)), ok.copy(exposureDays = 0), ok.copy(exposureDays = 8),
            ok.copy(exposureStep = 0.06), ok.copy(exposureCap = 0.21), ok.copy(cycleAnchor = -1.0), ok.copy(recentPenalty = 0.11),
            ok.copy(artistStep = 0.03), ok.copy(artistCap = 0.09), ok.copy(highEnergyWeightScale = 0.49))
            .forEach { assertFalse(it.toString(), it.valid) }

        val day = 86_400_000L
        assertEquals(100 * day - 7 * day, ok.start(100 * day))
        // Fixed cycles count whole periods from the anchor (seconds), also before it.
        val fixed = ok.copy(fixedExposureCycles = true, cycleAnchor = 1_000.0)
        assertEquals(1_000_000 + 14 * day, fixed.start(1_000_000 + 17 * day))
        assertEquals(1_000_000 - 7 * day, fixed.start(1_000_000 - 1))

        // Relaxing moves (1 − 0.75) of the energy weight onto mood.
        ok.weights(MusicGoal.MATCH, relax = true).run { assertEquals(0.5, mood, 1e-9); assertEquals(0.3, energy, 1e-9); assertEquals(0.2, body, 0.0) }
        ok.weights(MusicGoal.REGULATE, relax = true).run { assertEquals(0.375, mood, 1e-9); assertEquals(0.225, energy, 1e-9); assertEquals(0.4, body, 0.0) }
        assertEquals(AxisWeights(.3, .3, .4), ok.weights(MusicGoal.REGULATE))
    }

    @Test
    fun exposureHistoryKeepsTheWindowAndCountsArtistsOncePerEvent() {
        val now = 30 * 86_400_000L
        val start = RecommendationTuning().start(now)
        val events = listOf(ExposureEvent(start, setOf("x", "v")), ExposureEvent(start - 1, setOf("x")), ExposureEvent(now, setOf("x", "z")),
            ExposureEvent(now + 1, setOf("z")), ExposureEvent(now - 10, setOf("y")), ExposureEvent(now - 20, setOf("w")))
        val songs = listOf(song("x", " Ana "), song("z", "ana"), song("y", "Bob"), song("w1", "Old", key = "w"), song("w2", "New", key = "w"))
        val history = ExposureHistory.from(events, now, RecommendationTuning(), songs)
        assertEquals(mapOf("x" to 2, "v" to 1, "z" to 1, "y" to 1, "w" to 1), history.counts)
        assertEquals(setOf("x", "z", "y", "w"), history.recent)
        assertEquals(mapOf("ana" to 2, "bob" to 1, "new" to 1), history.artistCounts)
    }

    @Test
    fun sessionCacheKeepsValuesPerMeasurementAndSelection() {
        val cache = MusicSessionCache<String?>()
        var made = 0
        fun make(value: String?) = { made++; value }
        val other = lyrics.copy(artist = "A")
        assertEquals("one", cache.resolve(lyrics, "m1", make = make("one")))
        assertEquals("one", cache.resolve(lyrics, "m1", make = make("again")))
        assertEquals("two", cache.resolve(lyrics, "m1", refresh = true, make = make("two")))
        assertNull(cache.resolve(other, "m1", make = make(null)))
        assertNull(cache.resolve(other, "m1", make = make("not null")))
        assertEquals(3, made)
        cache.store(lyrics, "m2", "stale")
        assertEquals("two", cache.cached(lyrics, "m1"))
        assertNull(cache.cached(lyrics, "m2"))
        cache.store(lyrics, "m2", "fresh")
        assertEquals("fresh", cache.cached(lyrics, "m2"))
        assertNull(cache.cached(other, "m2"))
        cache.clear()
        assertNull(cache.cached(lyrics, "m2"))
    }
}
