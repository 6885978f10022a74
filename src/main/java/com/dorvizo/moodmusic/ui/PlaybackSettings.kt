/*
 * Carries the current playback destination together with the callback that changes it.
 */
package com.dorvizo.moodmusic.ui

import com.dorvizo.moodmusic.core.PlaybackDestination

data class PlaybackSettings(
    val destination: PlaybackDestination,
    val select: (PlaybackDestination) -> Unit
)
