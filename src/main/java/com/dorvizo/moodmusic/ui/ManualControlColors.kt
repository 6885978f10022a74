package com.dorvizo.moodmusic.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed, fully opaque colours (alpha 0xFF) used by the manual check-in screen.
 */
internal object ManualControlColors {
    val ink = Color(0xFF172942)
    val coral = Color(0xFFD65662)
    val blue = Color(0xFF2865CE)
}
