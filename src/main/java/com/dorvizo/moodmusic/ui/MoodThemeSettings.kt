/*
 * Pairs the current theme with the callback that switches it, so one value carries both.
 */
package com.dorvizo.moodmusic.ui

data class MoodThemeSettings(
    val theme: MoodTheme,
    val select: (MoodTheme) -> Unit
)
