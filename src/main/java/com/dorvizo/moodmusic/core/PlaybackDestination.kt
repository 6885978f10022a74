/*
 * Two playback destinations with display texts, restorable from a stored name.
 */
package com.dorvizo.moodmusic.core

enum class PlaybackDestination(val title: String, val detail: String) {
    SPOTIFY("Spotify", "MoodMusic hesabında sana ayrılan paylaşılabilir liste."),
    YOUTUBE("YouTube Music", "Hesap ve kota uygunsa kalıcı liste; aksi durumda geçici sıra.");

    companion object {
        /**
         * Exact name match; null or unknown input falls back to SPOTIFY.
         */
        fun restore(raw: String?): PlaybackDestination = entries.firstOrNull { it.name == raw } ?: SPOTIFY
    }
}
