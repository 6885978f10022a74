/*
 * Exercises the recommendation core. It covers CatalogMusicEngine scoring and filtering, the
 * exposure, artist, feedback and popularity adjustments and seeded ordering. It also covers
 * PlaylistSequencer spacing and energy journeys, ManualMusicTarget states and targets,
 * RecommendationTuning validation, weights and windows, ExposureHistory construction and
 * MusicSessionCache. The helpers build songs and neutral mood results with most fields fixed, so
 * each test varies one input and compares scores against the shared base value within 1e-9. Times
 * are wall-clock hours on one fixed local day in the system zone, so the hour-based rules do not
 * depend on when the test runs.
 */
package com.dorvizo.moodmusic.core

import com.dorvizo.moodmusic.core.ManualEmotion.*
import com.dorvizo.moodmusic.core.MusicGoal.MATCH
import com.dorvizo.moodmusic.core.MusicGoal.REGULATE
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
    /**
     * The default selection matches the mood using lyrics analysis only, so a song without lyrics
     * is excluded unless audio analysis is also chosen.
     */
    private val lyrics = MusicSelection(MATCH, MusicAnalysis.LYRICS)
    // Energy 0.5 on a neutral result: 0.9 × (0.55·0.34 + 0.85·0.40 + 0.432·0.16 + 0.10) + 0.06.
    private val base = 0.686508

    /**
     * Songs default to energy 0.5 with lyrics present, and the artist is the upper-cased id. The
     * recording key equals the id unless given; exposure history and duplicate removal work by
     * that key.
     */
    private fun song(id: String, artist: String = id.uppercase(), energy: Double = 0.5, lyrics: Boolean = true,
                     audio: SongAudio? = null, key: String = id, plays: Long = 0) =
        CatalogSong(id, "T$id", artist, 0.0, energy, 0.04, 1.0, lyrics, emptyList(), emptyList(), audio, null, key, plays)

    /**
     * Builds a result with neutral bands and confidence 0.7. Emotion and body level default to
     * null, which keeps the manual state rules out of the target.
     */
    private fun result(valence: Double = 0.0, arousal: Double = 0.0, emotion: ManualEmotion? = null, body: Double? = null,
                       at: Instant = at(12)) =
        MoodResult("t", ValenceBand.NEUTRAL, ArousalBand.BALANCED, 0.7, emptyList(), valence, arousal, emotion, body, at)

    /**
     * Converts a local wall-clock time to an Instant in the system zone, so the night rules see
     * exactly the intended hour.
     */
    private fun at(hour: Int, minute: Int = 0) = LocalDate.of(2024, 3, 1).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant()

    private fun rank(songs: List<CatalogSong>, selection: MusicSelection = lyrics, seed: Int = 1, limit: Int = 25,
                     exposure: ExposureHistory = ExposureHistory(), tuning: RecommendationTuning = RecommendationTuning(),
                     feedback: Map<String, Int> = emptyMap()) =
        CatalogMusicEngine.rank(songs, result(), selection, seed, limit, exposure, tuning, feedback)

    /**
     * Finds a song's score by id and throws if ranking filtered that song out.
     */
    private fun List<SongMatch>.score(id: String) = first { it.song.id == id }.score

    @Test
    fun rankFiltersByArtistAnalysisNearTopScoreAndRecording() {
        // 'mute' has neither lyrics nor audio, and 'c' has only audio features. 'far' has energy
        // 0, far from the target, and 'dup' shares recording key 'a' but scores lower. So lyrics
        // analysis keeps only a, a2 and z.
        val songs = listOf(song("a", "A"), song("a2", "A"), song("z"), song("mute", lyrics = false),
            song("c", lyrics = false, audio = SongAudio(0.5, 0.5, 0.5, 0.0, 1.0)), song("far", energy = 0.0), song("dup", energy = 0.3, key = "a"))
        fun ids(selection: MusicSelection, limit: Int = 25) = rank(songs, selection, limit = limit).map { it.song.id }.toSet()
        val audio = lyrics.copy(analysis = MusicAnalysis.AUDIO_LYRICS)
        assertEquals(setOf("a", "a2", "z"), ids(lyrics))
        assertEquals(setOf("a", "a2", "z", "c"), ids(audio))
        // The artist filter keeps songs by that artist. With artist C, only the audio-analysed
        // song remains, so lyrics analysis alone returns nothing.
        assertEquals(setOf("a", "a2"), ids(lyrics.copy(artist = "A")))
        assertEquals(setOf<String>(), ids(lyrics.copy(artist = "C")))
        assertEquals(setOf("c"), ids(audio.copy(artist = "C")))
        // The limit caps how many matches come back, and a limit of 0 gives an empty list.
        assertEquals(2, ids(lyrics, limit = 2).size)
        assertEquals(setOf<String>(), ids(lyrics, limit = 0))
    }

    @Test
    fun exposureAndArtistPenaltiesLowerScoresAndDeferSeenSongs() {
        // Song s has artist " S ", which must match the artist count keyed by "s", so artist names
        // are trimmed and lower-cased before lookup.
        val songs = listOf(song("p"), song("q"), song("r"), song("s", " S "), song("t"))
        // The history arguments are, in order: plays per recording key, the set of recent keys and
        // plays per artist.
        val ranked = rank(songs, exposure = ExposureHistory(mapOf("p" to 2, "q" to 10), setOf("r"), mapOf("s" to 3, "t" to 10)))
        // Exposure 0.03 a play capped at 0.18, recent 0.10, artist 0.01 a play capped at 0.06.
        mapOf("p" to 0.06, "q" to 0.18, "r" to 0.10, "s" to 0.03, "t" to 0.06).forEach { (id, penalty) ->
            assertEquals(id, base - penalty, ranked.score(id), 1e-9)
        }
        // Songs with a play count or a recent flag go after the others. t ties p at a 0.06 penalty
        // but leads, because only its artist was heard.
        assertEquals(setOf("s", "t"), ranked.take(2).map { it.song.id }.toSet())
        // An invalid tuning falls back to the defaults; a valid one is applied.
        val onlyP = ExposureHistory(counts = mapOf("p" to 2))
        // Step 0.5 invalidates the tuning, so the default 0.03 a play applies: 2 × 0.03 = 0.06.
        assertEquals(base - 0.06, rank(songs, exposure = onlyP, tuning = RecommendationTuning(exposureStep = 0.5)).score("p"), 1e-9)
        // A valid step of 0.05 gives 2 × 0.05 = 0.10.
        assertEquals(base - 0.10, rank(songs, exposure = onlyP, tuning = RecommendationTuning(exposureStep = 0.05)).score("p"), 1e-9)
    }

    @Test
    fun feedbackIsClampedAndPopularityIsLogScaled() {
        val ranked = rank(listOf(song("p", plays = 999), song("q", plays = 99), song("r", plays = -5)), feedback = mapOf("p" to 5, "q" to -3))
        // With 999 plays the popularity term is ln(1000)/ln(1000) × 0.05 = 0.05, and feedback 5
        // clamps to one step of +0.025.
        assertEquals(base + 0.05 + 0.025, ranked.score("p"), 1e-9)
        // With 99 plays the popularity term is ln(100)/ln(1000) × 0.05 ≈ 0.0333, and feedback −3
        // clamps to −0.025.
        assertEquals(base + kotlin.math.ln(100.0) / kotlin.math.ln(1000.0) * 0.05 - 0.025, ranked.score("q"), 1e-9)
        // A negative play count adds no popularity.
        assertEquals(base, ranked.score("r"), 1e-9)
    }

    @Test
    fun theSeedMakesTheOrderReproducible() {
        // All ten songs score the same, so their relative order comes from the seed.
        val songs = (1..10).map { song("s$it") }
        val first = rank(songs, seed = 7).map { it.song.id }
        assertEquals(first, rank(songs, seed = 7).map { it.song.id })
        // For this input, seeds 7 and 8 give different orders.
        assertNotEquals(first, rank(songs, seed = 8).map { it.song.id })
    }

    /**
     * A PlaylistCandidate carries an id, an artist, a score and an energy; score and energy
     * default to 0.8 and 0.5.
     */
    private fun candidate(id: String, artist: String, score: Double = 0.8, energy: Double = 0.5) = PlaylistCandidate(id, artist, score, energy)

    @Test
    fun sequencerSpacesArtistsAndAnUnnamedSongResetsSpacing() {
        fun order(vararg c: PlaylistCandidate) = PlaylistSequencer.sequence(c.toList(), 0.5, 0.5, 0.0, false).map { it.id }
        // Accents, case and spacing name the same artist.
        assertEquals(listOf("a1", "b", "a2"), order(candidate("a1", "Ábc", 0.90), candidate("a2", " abc  ", 0.89), candidate("b", "B", 0.85)))
        // A blank artist counts as no artist and resets the spacing, so a2 may come right after it
        // although A played two places earlier.
        assertEquals(listOf("a1", "blank", "a2", "b"),
            order(candidate("a1", "A", 0.95), candidate("blank", " ", 0.94), candidate("a2", "A", 0.93), candidate("b", "B", 0.86)))
    }

    @Test
    fun gradualJourneyStartsNearActivationWithinTheFatigueRadius() {
        // Five candidates by distinct artists, so spacing never interferes. Each id names the
        // candidate's energy.
        val pool = listOf(0.9, 0.6, 0.5, 0.4, 0.3).mapIndexed { i, e -> candidate("e$e", "artist$i", energy = e) }
        fun energies(gradual: Boolean, fatigue: Double = 0.0) = PlaylistSequencer.sequence(pool, 0.6, 0.1, fatigue, gradual, limit = 4).map { it.energy }
        // Start 0.1 is pulled to 0.6 − 0.3 and the energy rises toward the goal.
        assertEquals(listOf(0.3, 0.4, 0.6), energies(true).take(3))
        // Fatigue ≥ 0.62 narrows the radius to 0.12: the start is 0.48.
        assertEquals(0.5, energies(true, fatigue = 0.7).first(), 0.0)
        // Without a gradual journey the first pick is the 0.9 song.
        assertEquals(0.9, energies(false).first(), 0.0)
    }

    @Test
    fun manualStateRulesRunBeforeScoringAndNightFavoursReflection() {
        // Derives the manual state from emotion, arousal and body level, with body 0.5 and noon as
        // defaults.
        fun state(emotion: ManualEmotion?, arousal: Double, body: Double = 0.5, time: Instant = at(12)) =
            ManualMusicTarget.state(result(arousal = arousal, emotion = emotion, body = body, at = time))
        // Read pairwise. Sad at arousal 0 with body 0.5 is lowBattery, body 0.6 turns it into
        // gentleRecovery and arousal 0.06 into focusedFlow. The other emotions map to their own
        // states at these arousal levels.
        assertEquals(listOf("lowBattery", "gentleRecovery", "focusedFlow", "tensionRelease", "controlledIntensity", "joyfulCharge", "calmBalance"),
            listOf(state(SAD, 0.0), state(SAD, 0.0, 0.6), state(SAD, 0.06), state(ANXIOUS, -0.3), state(ANGRY, -0.3), state(HAPPY, -0.2), state(CALM, -0.3)))
        // Angry at arousal −0.4 no longer gives controlledIntensity, while −0.3 does.
        assertNotEquals("controlledIntensity", state(ANGRY, -0.4))
        // With no emotion, arousal −1 and body 0, 21:00 and 5:59 give nightReflection, while 20:59
        // and 6:00 do not. Night therefore runs from 21:00 inclusive to 6:00 exclusive.
        assertEquals(listOf("nightReflection", "nightReflection", "gentleRecovery", "gentleRecovery"),
            listOf(at(21), at(5, 59), at(20, 59), at(6)).map { state(null, -1.0, 0.0, it) })
    }

    @Test
    fun targetsFollowTheStateAndGoal() {
        // Asserts both the target energy and the target valence within 1e-9.
        fun target(emotion: ManualEmotion?, valence: Double, arousal: Double, body: Double?, goal: MusicGoal, energy: Double, expected: Double) =
            CatalogMusicEngine.target(result(valence, arousal, emotion, body), goal).run {
                assertEquals(energy, this.energy, 1e-9); assertEquals(expected, this.valence, 1e-9)
            }
        // calmBalance: MATCH stays 88% on the mood; REGULATE lifts low energy and pulls valence toward 0.38.
        target(CALM, -0.5, -0.4, 1.0, MATCH, 0.2904, -0.3776)
        target(CALM, -0.5, -0.4, 1.0, REGULATE, 0.39304, -0.0908)
        // tensionRelease with level 0.5: energy 0.7 − 0.08 − 0.05, pull 0.36.
        target(ANXIOUS, 0.0, 0.4, 0.5, REGULATE, 0.5128, 0.168304)
        // Without a body level or emotion the catalog's own formula applies.
        target(CALM, -0.5, -0.6, null, REGULATE, 0.326, -0.236)
        // Without an emotion, MATCH maps arousal to energy as (−0.6 + 1) / 2 = 0.2 and keeps the
        // valence −0.5.
        target(null, -0.5, -0.6, 1.0, MATCH, 0.2, -0.5)
        // The gradual journey is off for the calmBalance input and on for the tensionRelease input
        // used above.
        assertFalse(ManualMusicTarget.gradual(result(-0.5, -0.4, CALM, 1.0)))
        assertTrue(ManualMusicTarget.gradual(result(0.0, 0.4, ANXIOUS, 0.5)))
    }

    @Test
    fun tuningValidityWindowAndRelaxedWeights() {
        val ok = RecommendationTuning()
        // Every bound set exactly at its edge still passes, including a 64-character revision.
        assertTrue(ok.copy(exposureDays = 1, exposureStep = 0.05, exposureCap = 0.2, recentPenalty = 0.1, artistStep = 0.02,
            artistCap = 0.08, highEnergyWeightScale = 0.5, revision = "r".repeat(64)).valid)
        // Each copy breaks one bound: a blank revision, 65 characters, the weights 0.5/0.5/0.5, a
        // NaN weight, 8 days, step 0.06, cap 0.21, a negative anchor, recent 0.11, artist step
        // 0.03, artist cap 0.09 or scale 0.49.
        listOf(ok.copy(revision = " "), ok.copy(revision = "r".repeat(65)), ok.copy(matchWeights = AxisWeights(0.5, 0.5, 0.5)),
            ok.copy(regulateWeights = AxisWeights(Double.NaN, 0.5, 0.5)), ok.copy(exposureDays = 8), ok.copy(exposureStep = 0.06),
            ok.copy(exposureCap = 0.21), ok.copy(cycleAnchor = -1.0), ok.copy(recentPenalty = 0.11), ok.copy(artistStep = 0.03),
            ok.copy(artistCap = 0.09), ok.copy(highEnergyWeightScale = 0.49)).forEach { assertFalse(it.toString(), it.valid) }
        val day = 86_400_000L
        // By default the window starts seven days before now: 100 days gives 93.
        assertEquals(93 * day, ok.start(100 * day))
        // Fixed cycles count whole periods from the anchor (seconds), also before it.
        val fixed = ok.copy(fixedExposureCycles = true, cycleAnchor = 1_000.0)
        // The anchor of 1,000 s is 1,000,000 ms. Seventeen days after it falls in the third weekly
        // period, which starts 14 days after the anchor.
        assertEquals(1_000_000 + 14 * day, fixed.start(1_000_000 + 17 * day))
        // One millisecond before the anchor falls in the period that starts seven days before it.
        assertEquals(1_000_000 - 7 * day, fixed.start(1_000_000 - 1))
        // Relaxing moves a quarter of the energy weight onto mood.
        ok.weights(MATCH, relax = true).run { assertEquals(0.5, mood, 1e-9); assertEquals(0.3, energy, 1e-9) }
        // For REGULATE, 0.075 moves from energy 0.3 to mood, and the body weight of 0.4 is
        // untouched.
        ok.weights(REGULATE, relax = true).run { assertEquals(0.375, mood, 1e-9); assertEquals(0.225, energy, 1e-9); assertEquals(0.4, body, 0.0) }
    }

    @Test
    fun exposureHistoryKeepsTheWindowAndCountsArtistsOncePerEvent() {
        // Thirty days in milliseconds, so the default seven-day window starts at day 23.
        val now = 30 * 86_400_000L
        val start = RecommendationTuning().start(now)
        // Boundary events: one at the window start counts and one a millisecond earlier does not;
        // one at now counts and one a millisecond after now does not.
        val events = listOf(ExposureEvent(start, setOf("x", "v")), ExposureEvent(start - 1, setOf("x")), ExposureEvent(now, setOf("x", "z")),
            ExposureEvent(now + 1, setOf("z")), ExposureEvent(now - 10, setOf("y")), ExposureEvent(now - 20, setOf("w")))
        // ' Ana ' and 'ana' normalize to one artist key. w1 and w2 share recording key w, and the
        // artist credited for w is New, not Old.
        val songs = listOf(song("x", " Ana "), song("z", "ana"), song("y", "Bob"), song("w1", "Old", key = "w"), song("w2", "New", key = "w"))
        val history = ExposureHistory.from(events, now, RecommendationTuning(), songs)
        // x counts twice, from the event at the window start and the event at now.
        assertEquals(mapOf("x" to 2, "v" to 1, "z" to 1, "y" to 1, "w" to 1), history.counts)
        // Only v, seen just at the window start, is missing from recent, so recent spans less than
        // the counted window.
        assertEquals(setOf("x", "z", "y", "w"), history.recent)
        // The event at now holds x and z, both by ana, yet adds only one to ana; with the start
        // event that gives 2. v matches no song, so it credits no artist.
        assertEquals(mapOf("ana" to 2, "bob" to 1, "new" to 1), history.artistCounts)
    }

    @Test
    fun sessionCacheKeepsValuesPerMeasurementAndSelection() {
        // The cached value type is nullable, and a null result is kept like any other value.
        val cache = MusicSessionCache<String?>()
        var made = 0
        // Counts producer calls in made; refresh forces the producer to run again.
        fun resolve(key: MusicSelection, value: String?, refresh: Boolean = false) = cache.resolve(key, "m1", refresh) { made++; value }
        val other = lyrics.copy(artist = "A")
        // The second call reuses "one" and the refresh replaces it with "two". The null stored for
        // the other selection is returned again, so "x" is never produced, which gives three calls
        // in all.
        assertEquals(listOf("one", "one", "two", null, null),
            listOf(resolve(lyrics, "one"), resolve(lyrics, "again"), resolve(lyrics, "two", true), resolve(other, null), resolve(other, "x")))
        assertEquals(3, made)
        cache.store(lyrics, "m2", "stale")
        assertEquals("two", cache.cached(lyrics, "m1"))
        assertNull(cache.cached(lyrics, "m2"))
        cache.store(lyrics, "m2", "fresh")
        assertEquals("fresh", cache.cached(lyrics, "m2"))
        // clear drops every entry, whatever its measurement.
        cache.clear()
        assertNull(cache.cached(lyrics, "m2"))
    }
}
