/*
 * Immutable track candidate holding id, artist, score and energy.
 */
package com.dorvizo.moodmusic.core

data class PlaylistCandidate(val id: String, val artist: String, val score: Double, val energy: Double)
