/*
 * Pairs a catalog song with its score, energy, review flag and optional fit.
 */
package com.dorvizo.moodmusic.core

data class SongMatch(
    val song: CatalogSong,
    val score: Double,
    val energy: Double,
    val reviewed: Boolean,
    val fit: ReviewFit? = null,
)
