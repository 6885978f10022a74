/*
 * Holds one catalog song: title and artist, three axis scores with a confidence, labels and links,
 * and optional audio and review data. recordingKey defaults to the song's id, and playCount
 * defaults to zero.
 */
package com.dorvizo.moodmusic.core

data class CatalogSong(
    val id: String,
    val title: String,
    val artist: String,
    val valence: Double,
    val energy: Double,
    val dominance: Double,
    val confidence: Double,
    val lyricsAvailable: Boolean,
    val labels: List<String>,
    val links: List<MusicLink>,
    val audio: SongAudio? = null,
    val review: ThreeAxisReview? = null,
    val recordingKey: String = id,
    val playCount: Long = 0
)
