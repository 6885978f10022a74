/*
 * Maps free-text labels to ManualEmotion values and scores how close two emotions are. Each label
 * is normalized first, then looked up by emotion id or title. A fixed set of extra spellings
 * serves as the fallback. Scoring checks, in order: identity, a listed neighbor pair, the same
 * family index and the same tone sign.
 */
package com.dorvizo.moodmusic.core

import com.dorvizo.moodmusic.core.ManualEmotion.*
import java.text.Normalizer
import java.util.Locale

/** Normalized label lookup and neighborhood tables for emotional fit. */
object EmotionProximity {
    private val marks = Regex("\\p{M}+")
    private val spaces = Regex("\\s+")
    /**
     * Keys are normalized ids and titles; if two entries normalize to the same key, toMap keeps
     * the later one.
     */
    private val aliases = ManualEmotion.entries.flatMap { listOf(it.id.norm() to it, it.title.norm() to it) }.toMap()
    /**
     * Order matters, because tone reads family indexes 0..3 as positive, 4..9 as negative and 12
     * as neutral.
     */
    private val families = listOf(
        "amused excited happy joyful", "calm content peaceful relieved satisfied", "brave confident proud",
        "grateful hopeful", "disappointed discouraged hopeless lonely sad",
        "angry annoyed disgusted frustrated irritated", "anxious overwhelmed scared stressed worried",
        "ashamed embarrassed guilty", "drained", "jealous", "amazed surprised", "passionate", "indifferent"
    ).map { it.split(" ").toSet() }
    private val neighbors = listOf(
        "amazed surprised", "amazed excited", "amused happy", "happy joyful", "joyful excited",
        "calm peaceful", "content satisfied", "content peaceful", "relieved calm", "relieved peaceful",
        "brave confident", "confident proud", "hopeful confident", "grateful content",
        "disappointed sad", "disappointed discouraged", "disappointed frustrated", "discouraged hopeless",
        "hopeless sad", "lonely sad", "angry irritated", "annoyed irritated", "frustrated irritated",
        "angry frustrated", "anxious worried", "anxious scared", "stressed overwhelmed", "stressed anxious",
        "ashamed embarrassed", "ashamed guilty"
    ).map { it.split(" ").toSet() }

    /**
     * NFD splits accented letters so the marks regex can drop the diacritics; the dotless i is
     * mapped to plain i after lowercasing.
     */
    private fun String.norm() = Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(marks, "").lowercase(Locale.ROOT).replace('\u0131', 'i').trim().replace(spaces, " ")

    /**
     * Returns null when neither the id/title aliases nor the fallback spellings match the
     * normalized label.
     */
    fun resolve(label: String): ManualEmotion? {
        val normalized = label.norm()
        return aliases[normalized] ?: when (normalized) {
            "coskulu" -> JOYFUL
            "memnun" -> CONTENT
            "huzunlu" -> SAD
            "bitkin" -> DRAINED
            "sinirli" -> IRRITATED
            "kizgin" -> ANGRY
            "husrana ugramis" -> FRUSTRATED
            "gergin" -> STRESSED
            "utanmis" -> EMBARRASSED
            "buruk" -> SAD
            "hayal kirikligi" -> DISAPPOINTED
            "engellenmis" -> FRUSTRATED
            else -> null
        }
    }

    /**
     * Returns -1 for an emotion whose id appears in no family.
     */
    fun family(emotion: ManualEmotion) = families.indexOfFirst { emotion.id in it }
    /**
     * Indexes 10, 11 and -1 give null, so those emotions never reach the shared-tone tier.
     */
    fun tone(emotion: ManualEmotion) = when (family(emotion)) { in 0..3 -> 1; in 4..9 -> -1; 12 -> 0; else -> null }

    /** Identical labels score 0.95; neighbor pairs, shared families and shared tone score in falling tiers. */
    fun match(listener: ManualEmotion, song: ManualEmotion): Double = when {
        listener == song -> 0.95
        neighbors.any { listener.id in it && song.id in it } -> 0.80
        // Two emotions that are both absent from every family both get -1, so they still score
        // 0.65.
        family(listener) == family(song) -> 0.65
        // For example, calm (family 1) and hopeful (family 3) are not neighbors but both have tone
        // 1, so they score 0.55.
        tone(listener) != null && tone(listener) == tone(song) -> 0.55
        else -> 0.20
    }
}
