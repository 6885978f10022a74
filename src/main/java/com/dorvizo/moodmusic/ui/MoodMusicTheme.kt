/*
 * Restores the user's mood theme from app-private shared preferences, builds a Material 3 color
 * scheme from its accent and background, and tints the host window's status and navigation bars to
 * match. The current theme and a setter are published through LocalMoodTheme. The setter changes
 * composition state first, so the UI recomposes, and then saves the theme name. Content is wrapped
 * in MaterialTheme and then PlaybackPreferences, so everything inside sees both the colors and the
 * theme settings.
 */
package com.dorvizo.moodmusic.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * This default is used only when read outside MoodMusicTheme: PINK with a no-op setter, so theme
 * changes made there are dropped.
 */
val LocalMoodTheme = staticCompositionLocalOf { MoodThemeSettings(MoodTheme.PINK) {} }

@Composable
fun MoodMusicTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("moodmusic_appearance", Context.MODE_PRIVATE) }
    var theme by remember {
        mutableStateOf(
            MoodTheme.entries.firstOrNull { it.name == prefs.getString("theme", null) } ?: MoodTheme.PINK
        )
    }

    val colors = if (theme.dark) {
        darkColorScheme(
            primary = theme.accent,
            background = theme.background,
            surface = theme.background,
            onSurface = Color(0xFFF7F8FC),
            surfaceVariant = Color(0xFF343442),
            onSurfaceVariant = Color(0xFFD3D4DE),
        )
    } else {
        lightColorScheme(
            primary = theme.accent,
            background = theme.background,
            surface = Color(0xFFFEFEFF),
            onSurface = Color(0xFF24212C),
            surfaceVariant = Color(0xFFF0EEF2),
            onSurfaceVariant = Color(0xFF787480),
        )
    }
    val themedColors = colors.run {
        // A 0.22 fraction means 22% of the way from surface toward the accent, so dark themes get
        // a stronger tint than light ones at 14%.
        val secondaryContainer = lerp(surface, theme.accent, if (theme.dark) 0.22f else 0.14f)
        val onSecondaryContainer =
            if (theme.dark) onSurface else lerp(theme.accent, Color.Black, 0.38f)
        // Primary, secondary and tertiary roles all share the one accent and one container tint,
        // so every Material component follows the mood color.
        copy(
            onPrimary = if (theme.dark) theme.background else Color.White,
            primaryContainer = secondaryContainer,
            onPrimaryContainer = onSecondaryContainer,
            secondary = theme.accent,
            onSecondary = onSurface,
            secondaryContainer = secondaryContainer,
            onSecondaryContainer = onSecondaryContainer,
            tertiary = theme.accent,
            onTertiary = onSurface,
            tertiaryContainer = secondaryContainer,
            onTertiaryContainer = onSecondaryContainer,
            onBackground = onSurface,
            surfaceTint = theme.accent,
            outline = lerp(surface, onSurface, 0.36f),
            outlineVariant = lerp(surface, onSurface, 0.13f),
            surfaceContainerHigh = lerp(surface, theme.accent, 0.045f),
            surfaceContainerHighest = lerp(surface, theme.accent, 0.065f),
            surfaceContainerLow = surfaceVariant,
            surfaceContainerLowest = lerp(surface, theme.accent, 0.025f),
            surfaceDim = surface,
        )
    }

    val view = LocalView.current
    // Unwrap context wrappers until the hosting Activity is found, if any.
    val containingActivity = remember(context) {
        // Each step takes the wrapper's baseContext; the sequence ends when a non-wrapper context
        // maps to null.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
    }
    // The lambda reads theme through its state delegate when invoked, so it is keyed only on
    // activity and view yet still applies the latest theme.
    val syncSystemBars: () -> Unit = remember(containingActivity, view) {
        {
            containingActivity?.window?.let { window ->
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightStatusBars = !theme.dark
                    isAppearanceLightNavigationBars = !theme.dark
                }
                window.navigationBarColor = theme.background.toArgb()
                window.statusBarColor = theme.background.toArgb()
            }
        }
    }
    // Runs after every successful composition, so bar colors follow each theme change; nothing
    // happens when no Activity was found.
    SideEffect(syncSystemBars)

    val updateTheme = remember(prefs) {
        { newTheme: MoodTheme ->
            theme = newTheme
            // apply() writes to disk asynchronously, so the visible change never waits on storage.
            prefs.edit().putString("theme", newTheme.name).apply()
        }
    }

    // Because LocalMoodTheme is static, a new value recomposes all of content rather than only its
    // readers.
    CompositionLocalProvider(LocalMoodTheme provides MoodThemeSettings(theme, updateTheme)) {
        MaterialTheme(colorScheme = themedColors) {
            PlaybackPreferences(content = content)
        }
    }
}
