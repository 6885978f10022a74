/*
 * Keeps the app's language choice in a composition local and shows Turkish source strings in the
 * chosen language. AppLanguageProvider reads the saved language and confirmation flag from shared
 * preferences. It wraps them with callbacks that update both Compose state and preferences, and
 * provides the result as LocalAppLanguage. localize and MoodText read that local to translate text
 * when they compose. LanguagePicker and LanguageSetup call the select and confirm callbacks, so
 * they only take effect inside the provider.
 */
package com.dorvizo.moodmusic.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Default used outside AppLanguageProvider: Turkish, already confirmed, with callbacks that do
 * nothing, so any selection made there is dropped.
 */
val LocalAppLanguage = staticCompositionLocalOf {
    LanguageSettings(AppLanguage.TURKISH, true, {}, {})
}

@Composable
fun AppLanguageProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val preferences = remember {
        context.getSharedPreferences("moodmusic_language", Context.MODE_PRIVATE)
    }
    // If no code is saved, or the saved code matches no entry, the device locale decides: "tr"
    // gives Turkish and anything else gives English. remember keeps this from being read again on
    // recomposition.
    var current by remember {
        mutableStateOf(
            AppLanguage.entries.firstOrNull { it.code == preferences.getString("language", null) }
                ?: if (Locale.getDefault().language == "tr") AppLanguage.TURKISH else AppLanguage.ENGLISH
        )
    }
    var confirmed by remember { mutableStateOf(preferences.getBoolean("confirmed", false)) }
    // Rebuilt on every recomposition so the provided value always carries the latest state.
    // Because the local is static, a new value recomposes all of the content that reads it.
    val settings = LanguageSettings(
        current,
        confirmed,
        {
            // State is updated first so the UI switches at once, while apply() writes the
            // preference asynchronously.
            current = it
            preferences.edit().putString("language", it.code).apply()
        },
        {
            // Setting the state here recomposes any reader of confirmed right away. The stored
            // flag keeps the confirmation for later launches.
            confirmed = true
            preferences.edit().putBoolean("confirmed", true).apply()
        },
    )
    CompositionLocalProvider(LocalAppLanguage provides settings, content = content)
}

// Texts are written in Turkish; other languages are looked up through AndroidCopy.
@Composable
fun localize(text: String): String {
    val language = LocalAppLanguage.current.language
    if (language == AppLanguage.TURKISH) return text
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Builds resources for the target locale from a copy of the current configuration. They are
    // cached until the context, language or configuration changes.
    val resources = remember(context, language, configuration) {
        val localized = Configuration(configuration)
        localized.setLocale(Locale.forLanguageTag(language.code))
        context.createConfigurationContext(localized).resources
    }
    // A whole string found in AndroidCopy maps straight to a resource id. The composite patterns
    // below are tried only when it is not found.
    val resource = AndroidCopy.resources[text]
    if (resource != null) return resources.getString(resource)

    fun translate(value: String): String = AndroidCopy.resources[value]?.let(resources::getString) ?: value

    // Example: "12 öneri · X" becomes "12 recommendations · " followed by X's translation. If
    // AndroidCopy has no entry for X, X is kept unchanged.
    Regex("^([0-9]+) öneri · (.+)$").matchEntire(text)?.let {
        return "${it.groupValues[1]} recommendations · ${translate(it.groupValues[2])}"
    }
    // Each of the three values is translated on its own. The English labels are fixed in code
    // rather than taken from resources.
    Regex("^Duygu (.+) · Enerji (.+) · Beden (.+)$").matchEntire(text)?.let {
        return "Emotion ${translate(it.groupValues[1])} · Energy ${translate(it.groupValues[2])} · Body ${translate(it.groupValues[3])}"
    }
    // Text that matches no entry and no pattern is shown unchanged.
    return text
}

/**
 * Stands in for Text: it passes every parameter through unchanged and only runs the string through
 * localize first.
 */
@Composable
fun MoodText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(
        localize(text),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        maxLines = maxLines,
        minLines = minLines,
        style = style,
    )
}

@Composable
fun LanguagePicker() {
    val settings = LocalAppLanguage.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Draws one equal-width button per AppLanguage entry. The selected one gets a 2 dp fully
        // opaque border and the selected semantics flag. The others get a 1 dp border at 20%
        // alpha.
        AppLanguage.entries.forEach { language ->
            OutlinedButton(
                onClick = { settings.select(language) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 54.dp)
                    .semantics { selected = settings.language == language },
                shape = RoundedCornerShape(18.dp),
                border = BorderStroke(
                    if (settings.language == language) 2.dp else 1.dp,
                    MaterialTheme.colorScheme.primary.copy(
                        alpha = if (settings.language == language) 1f else 0.2f,
                    ),
                ),
            ) {
                // Uses plain Text, so titles are shown exactly as defined and not passed through
                // localize.
                Text(language.title, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun LanguageSetup() {
    val settings = LocalAppLanguage.current
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MoodMotionArtwork(Modifier.size(150.dp))
        MoodText("Dilini seç", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        MoodText(
            "MoodMusic'i Türkçe veya İngilizce kullan.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        LanguagePicker()
        Spacer(Modifier.height(24.dp))
        // Continue only calls confirm. The language itself was already saved when it was picked,
        // so this step records just the confirmation flag.
        Button(
            onClick = settings.confirm,
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        ) {
            MoodText("Devam et", fontWeight = FontWeight.Bold)
        }
    }
}
