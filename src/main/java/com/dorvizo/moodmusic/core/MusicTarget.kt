/*
 * Immutable pair of energy and valence numbers; no range is enforced here.
 */
package com.dorvizo.moodmusic.core

data class MusicTarget(
    val energy: Double,
    val valence: Double
)
