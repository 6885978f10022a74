/*
 * Lists the four selectable colour themes, each pairing a display title with a dark flag, an
 * accent colour and a background colour.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.ui.graphics.Color

enum class MoodTheme(
    val title: String,
    val dark: Boolean,
    val accent: Color,
    val background: Color
) {
    /**
     * Colours are ARGB literals whose 0xFF prefix makes them fully opaque.
     */
    PINK("Pembe", false, Color(0xFFD6618F), Color(0xFFFFF6FA)),
    BLUE("Mavi", false, Color(0xFF1470E8), Color(0xFFEDF8FF)),
    PINK_DARK("Koyu pembe", true, Color(0xFFFA87B8), Color(0xFF33091D)),
    BLUE_DARK("Koyu mavi", true, Color(0xFF63C4FF), Color(0xFF071735))
}
