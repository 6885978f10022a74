/*
 * Holds the fixed composable content for the mood settings screen: two card bodies to be placed in
 * a column and six button labels to be placed in a row. Callers pass these values as slot lambdas,
 * so the settings screen keeps its layout apart from this text. The text and colors come from the
 * theme at the point of composition.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The contents of MoodSettings' cards and the labels of its buttons. Each value here holds no
 * state, so a single shared instance serves every composition that uses it. The receiver type
 * fixes where each one can be called: inside a Column or a Row.
 */
internal object MoodSettingsContent {
    /**
     * Stacks the heading, the description and the picker with 14dp gaps inside 18dp padding, all
     * aligned to the start edge.
     */
    val appearanceCard: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the heading box carries the "appearance" tour target. In languageCard, the tour
            // target is on the whole column instead.
            Box(
                modifier = Modifier.tourTarget("appearance"),
                contentAlignment = Alignment.TopStart,
            ) {
                SectionTitle("Renk teması", Icons.Rounded.Palette)
            }

            // The onSurfaceVariant color is read from the current theme at the point of
            // composition, so it follows whichever scheme is active.
            MoodText(
                "Pembe veya buz mavisi; aynı renklerin koyu sürümleriyle birlikte.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            AppearancePicker()
        }
    }

    /**
     * The 12dp gaps here are tighter than the 14dp gaps in appearanceCard.
     */
    val languageCard: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .tourTarget("language")
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("Uygulama dili", Icons.Rounded.Language)
            LanguagePicker()
            MoodText(
                "Bazı ayrıntılı ekranlar henüz yalnızca Türkçe.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /**
     * Each label is typed as RowScope content, so it fits slots such as Material3 Button's content
     * lambda.
     */
    val changeProviderLabel: @Composable RowScope.() -> Unit = {
        MoodText("Ölçüm kaynağını değiştir", fontWeight = FontWeight.SemiBold)
    }

    /**
     * The icon has a null contentDescription, so only the text names this button for
     * accessibility. The 8dp spacer separates the icon from the text.
     */
    val readHealthLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.MonitorHeart, null)
        Spacer(Modifier.width(8.dp))
        MoodText("Sağlık verilerini oku")
    }

    val healthPermissionsLabel: @Composable RowScope.() -> Unit = {
        MoodText("Sağlık izinlerini düzenle")
    }

    val signOutLabel: @Composable RowScope.() -> Unit = {
        MoodText("Çıkış yap")
    }

    /**
     * Uses the theme's error color to mark the destructive action.
     */
    val deleteAccountLabel: @Composable RowScope.() -> Unit = {
        MoodText("Hesabı ve verileri sil", color = MaterialTheme.colorScheme.error)
    }

    val signInLabel: @Composable RowScope.() -> Unit = {
        MoodText("Google ile giriş yap")
    }
}
