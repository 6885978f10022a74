/*
 * Reads the chosen playback destination from private shared preferences and hands it, with a
 * setter, to all content through a composition local. Selecting a destination updates the
 * in-memory state, which recomposes readers, and saves the enum name asynchronously with apply.
 */
package com.dorvizo.moodmusic.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.dorvizo.moodmusic.core.PlaybackDestination

/**
 * Fallback for readers with no PlaybackPreferences above them: Spotify, and a select that does
 * nothing, so choices made there are lost.
 */
val LocalPlaybackSettings: ProvidableCompositionLocal<PlaybackSettings> = staticCompositionLocalOf {
    PlaybackSettings(PlaybackDestination.SPOTIFY) { }
}

@Composable
fun PlaybackPreferences(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("moodmusic_playback", Context.MODE_PRIVATE) }
    var destination by remember {
        // restore receives null when nothing has been stored yet.
        mutableStateOf(PlaybackDestination.restore(preferences.getString("destination", null)))
    }
    // Remembered per preferences instance so the lambda keeps its identity across recompositions.
    val select = remember(preferences) {
        { selected: PlaybackDestination ->
            destination = selected
            preferences.edit().putString("destination", selected.name).apply()
        }
    }
    // Because the local is static, a changed destination recomposes the whole content rather than
    // only the readers.
    CompositionLocalProvider(LocalPlaybackSettings provides PlaybackSettings(destination, select), content)
}
