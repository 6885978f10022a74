package com.dorvizo.moodmusic.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed, fully opaque colours (alpha 0xFF) used only within this file.
 */
private object ManualControlColors {
    val ink = Color(0xFF172942)
    val coral = Color(0xFFD65662)
    val blue = Color(0xFF2865CE)
}
