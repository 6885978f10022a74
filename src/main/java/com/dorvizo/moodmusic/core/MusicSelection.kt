/*
 * Value-equal goal, analysis and optional artist, used as MusicSessionCache's map key.
 */
package com.dorvizo.moodmusic.core

data class MusicSelection(
    val goal: MusicGoal,
    val analysis: MusicAnalysis,
    val artist: String? = null
)
