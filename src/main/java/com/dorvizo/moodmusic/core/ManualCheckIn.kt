/*
 * Holds one manual check-in: mood, fatigue, substances, optional energy and emotion.
 */
package com.dorvizo.moodmusic.core

data class ManualCheckIn(
    val mood: MoodPoint,
    val fatigue: Double,
    val substances: List<SubstanceDose>,
    val energy: Double? = null,
    val emotion: ManualEmotion? = null,
)
