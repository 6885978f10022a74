/*
 * Holds a song's audio measures plus a confidence value, as doubles.
 */
package com.dorvizo.moodmusic.core

data class SongAudio(
    val energy: Double,
    val intensity: Double,
    val rhythm: Double,
    val valence: Double,
    val confidence: Double,
)
