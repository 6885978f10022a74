/*
 * Two analysis modes, each paired with a Turkish display title.
 */
package com.dorvizo.moodmusic.core

enum class MusicAnalysis(val title: String) {
    LYRICS("Söz"),
    AUDIO_LYRICS("Ses + söz")
}
