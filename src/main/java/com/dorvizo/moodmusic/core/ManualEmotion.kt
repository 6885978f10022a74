/*
 * Maps a fixed set of named emotions, each with an id and a Turkish title, to points in the
 * MoodPoint plane. Each entry stores a private direction (x, y), and moodPoint turns it into a
 * point at the requested distance from the origin.
 */
package com.dorvizo.moodmusic.core

import kotlin.math.hypot

/**
 * Several entries share identical coordinates, such as BRAVE, CONFIDENT and PROUD, so they produce
 * the same MoodPoint.
 */
enum class ManualEmotion(val id: String, val title: String, private val x: Double, private val y: Double) {
    AMAZED("amazed", "Hayranlıkla şaşırmış", 0.45, 0.85),
    AMUSED("amused", "Eğlenmiş", 0.75, 0.35),
    ANGRY("angry", "Öfkeli", -0.80, 0.85),
    ANNOYED("annoyed", "Rahatsız olmuş", -0.60, 0.40),
    ANXIOUS("anxious", "Kaygılı", -0.70, 0.55),
    ASHAMED("ashamed", "Utanç duyan", -0.70, -0.35),
    BRAVE("brave", "Cesur", 0.70, 0.45),
    CALM("calm", "Sakin", 0.50, -0.75),
    CONFIDENT("confident", "Özgüvenli", 0.70, 0.45),
    CONTENT("content", "Hâlinden memnun", 0.70, -0.35),
    DISAPPOINTED("disappointed", "Hayal kırıklığına uğramış", -0.75, -0.40),
    DISCOURAGED("discouraged", "Cesareti kırılmış", -0.75, -0.40),
    DISGUSTED("disgusted", "Tiksinmiş", -0.75, 0.40),
    DRAINED("drained", "Tükenmiş", -0.50, -0.80),
    EMBARRASSED("embarrassed", "Mahcup", -0.50, 0.25),
    EXCITED("excited", "Heyecanlı", 0.80, 0.80),
    FRUSTRATED("frustrated", "Engellenmiş / hüsrana uğramış", -0.75, 0.40),
    GRATEFUL("grateful", "Minnettar", 0.80, -0.20),
    GUILTY("guilty", "Suçlu hisseden", -0.70, -0.35),
    HAPPY("happy", "Mutlu", 0.90, 0.30),
    HOPEFUL("hopeful", "Umutlu", 0.65, 0.20),
    HOPELESS("hopeless", "Umutsuz", -0.50, -0.80),
    INDIFFERENT("indifferent", "Kayıtsız", 0.00, -0.70),
    IRRITATED("irritated", "Sinirlenmiş", -0.60, 0.40),
    JEALOUS("jealous", "Kıskanç", -0.75, 0.40),
    JOYFUL("joyful", "Neşeli", 0.80, 0.80),
    LONELY("lonely", "Yalnız", -0.75, -0.65),
    OVERWHELMED("overwhelmed", "Bunalmış", -0.65, 0.75),
    PASSIONATE("passionate", "Tutkulu", 0.55, 0.80),
    PEACEFUL("peaceful", "Huzurlu", 0.50, -0.75),
    PROUD("proud", "Gururlu", 0.70, 0.45),
    RELIEVED("relieved", "Rahatlamış", 0.65, -0.50),
    SAD("sad", "Üzgün", -0.75, -0.65),
    SATISFIED("satisfied", "Tatmin olmuş", 0.70, -0.35),
    SCARED("scared", "Korkmuş", -0.65, 0.75),
    STRESSED("stressed", "Stresli", -0.65, 0.75),
    SURPRISED("surprised", "Şaşırmış", 0.00, 0.80),
    WORRIED("worried", "Endişeli", -0.70, 0.55);

    // Scales the emotion's unit direction by the clamped intensity; non-finite intensity gives the origin.
    fun moodPoint(intensity: Double = 0.65): MoodPoint {
        // For example, an intensity of 1.7 acts as 1.0, -0.2 acts as 0.0, and NaN gives 0.0.
        val radius = intensity.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
        // No entry sits at (0, 0), so length is never zero. INDIFFERENT, for instance, has length
        // 0.70.
        val length = hypot(x, y)
        // HAPPY has length sqrt(0.90) ≈ 0.9487, so at the default 0.65 it gives about (0.617,
        // 0.206). INDIFFERENT gives (0.0, -0.65).
        return MoodPoint(x / length * radius, y / length * radius)
    }
}
