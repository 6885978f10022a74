/*
 * Builds the settings screen as one scrolling Compose column: appearance and language cards, the
 * playback selection, a measurement section whose texts and buttons depend on whether the provider
 * is MANUAL, and a list of tappable rows. The screen holds no state of its own. Every action is a
 * callback passed in by the caller, and the signed-in flag and status text arrive as parameters,
 * so the caller decides what each tap does and when the screen recomposes. AppearancePicker reads
 * the theme holder from LocalMoodTheme and calls its select on tap. SettingsRow, SectionTitle and
 * NoticeCard are the shared building blocks the screen is assembled from.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.Watch
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvizo.moodmusic.core.MeasurementProvider

/**
 * Renders the whole page from its parameters. provider picks the measurement section's texts and
 * buttons, signedIn picks the account row's subtitle, its click target and the buttons below it,
 * and a non-null status adds a notice card. Each callback is only wired to a click, so none of
 * them runs during composition.
 */
@Composable
fun MoodSettings(
    provider: MeasurementProvider,
    signedIn: Boolean,
    status: String?,
    connectHealth: () -> Unit,
    measureHealth: () -> Unit,
    changeProvider: () -> Unit,
    replay: () -> Unit,
    data: () -> Unit,
    atlas: () -> Unit,
    signIn: () -> Unit,
    signOut: () -> Unit,
    deleteAccount: () -> Unit,
    privacy: () -> Unit,
    account: () -> Unit,
) {
    // verticalScroll comes before padding, so the 18 dp inset scrolls with the content instead of
    // staying as a fixed frame. rememberScrollState keeps the scroll position across
    // recompositions.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        MoodText("MoodMusic Ayarları", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        MoodText(
            "Görünümünü ve müzik servisini bir kez seç. MoodMusic bundan sonra senin tercihlerinle açılsın.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 23.sp,
            style = MaterialTheme.typography.bodyLarge,
        )

        // The card contents come from MoodSettingsContent as ready composable lambdas, so this
        // screen only supplies the GlassCard frame around them.
        GlassCard(content = MoodSettingsContent.appearanceCard)
        GlassCard(content = MoodSettingsContent.languageCard)

        // The title and PlaybackSelection share one column, so the tourTarget("player") modifier
        // covers both as a single block.
        Column(Modifier.tourTarget("player"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionTitle("Hesaplar ve varsayılan player", Icons.Rounded.LibraryMusic)
            PlaybackSelection()
        }

        GlassCard {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The title and body text switch only on MANUAL, and every other provider gets the
                // watch and health texts. For example, provider MANUAL yields the manual title,
                // the emotion-map text and no read or permission buttons.
                SectionTitle(
                    if (provider == MeasurementProvider.MANUAL) "Manuel · saatsiz kullanım" else "Saat ve sağlık bağlantısı",
                    Icons.Rounded.Watch,
                )
                MoodText(
                    if (provider == MeasurementProvider.MANUAL) {
                        "Duygu haritasından seçimini yap; bedenini ve enerjini ayrı ayrı belirt."
                    } else {
                        "Saatinin Health Connect'e aktardığı mevcut sağlık verilerini kullan. Sağlık izni olmadan veri okunmaz."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 21.sp,
                )
                // The change-provider button is shown for every provider, so the user can always
                // leave manual mode or switch sources.
                FilledTonalButton(
                    onClick = changeProvider,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    content = MoodSettingsContent.changeProviderLabel,
                )
                // The read and permission buttons appear only for non-manual providers, because
                // manual mode has no health data to read.
                if (provider != MeasurementProvider.MANUAL) {
                    Button(
                        onClick = measureHealth,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        content = MoodSettingsContent.readHealthLabel,
                    )
                    TextButton(onClick = connectHealth, content = MoodSettingsContent.healthPermissionsLabel)
                }
                // A null status shows nothing. Any string, even an empty one, produces a
                // NoticeCard.
                status?.let { NoticeCard(it) }
            }
        }

        SettingsRow(
            "Veri Atlası",
            "Ölçüm, geçmiş ve kararın arkasındaki sinyaller",
            Icons.Rounded.MonitorHeart,
            Color(0xFF7661D8),
            atlas,
        )

        SettingsRow(
            "Verilerim",
            "Müzik arşivleri ve dinleme geçmişin",
            Icons.Rounded.Storage,
            Color(0xFF7661D8),
            data,
        )
        // LocalInterfaceTour may supply null, and in that case the safe call makes the row's tap
        // do nothing.
        val interfaceTour = LocalInterfaceTour.current
        // remember keyed on the tour instance keeps the same lambda between recompositions. It
        // builds a new one only when the provided tour changes, so the row always replays the tour
        // that is current.
        val replayTour: () -> Unit = remember(interfaceTour) { { interfaceTour?.replay() } }
        SettingsRow(
            "Arayüz rehberini yeniden aç",
            "Gerçek kartlar üzerinde adım adım keşfet",
            Icons.Rounded.TouchApp,
            MaterialTheme.colorScheme.primary,
            replayTour,
        )
        SettingsRow(
            "Tanıtımı yeniden izle",
            "Saat, müzik yönü ve servis tercihleri",
            Icons.Rounded.AutoAwesome,
            MaterialTheme.colorScheme.primary,
            replay,
        )
        SettingsRow(
            "Gizlilik ve bilgi",
            "Verilerinin nasıl kullanıldığını incele",
            Icons.Rounded.PrivacyTip,
            Color(0xFF339E7C),
            privacy,
        )
        // When signed in, the row opens account. Otherwise it calls the same signIn callback as
        // the button below, so there are two entry points to sign-in.
        SettingsRow(
            "Hesap",
            if (signedIn) "Google hesabınla bağlısın" else "Üyeliksiz kullanım · ölçümler cihazında",
            Icons.Rounded.AccountCircle,
            Color(0xFF7661D8),
            if (signedIn) account else signIn,
        )
        // A signed-in user gets a sign-out button and a delete-account text button. Everyone else
        // gets a single sign-in button.
        if (signedIn) {
            FilledTonalButton(
                onClick = signOut,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                content = MoodSettingsContent.signOutLabel,
            )
            TextButton(onClick = deleteAccount, modifier = Modifier.fillMaxWidth(), content = MoodSettingsContent.deleteAccountLabel)
        } else {
            Button(onClick = signIn, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), content = MoodSettingsContent.signInLabel)
        }
        // This adds 16 dp below the last item, on top of the 16 dp item spacing and the 18 dp
        // padding, leaving extra room at the end of the scroll.
        Spacer(Modifier.height(16.dp))
    }
}



/**
 * Shows every MoodTheme entry as a selectable tile, two per row. With three entries, chunked(2)
 * gives rows of 2 and 1, and because each tile has weight(1f) the lone tile stretches across the
 * whole last row.
 */
@Composable
fun AppearancePicker() {
    val theme = LocalMoodTheme.current
    MoodTheme.entries.chunked(2).forEach { rowThemes ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            rowThemes.forEach { option ->
                val selected = theme.theme == option
                // clip comes before clickable so the ripple stays inside the rounded shape.
                // Role.RadioButton together with the selected semantics lets accessibility
                // services announce the tiles as choices and report which one is chosen.
                Surface(
                    shape = RoundedCornerShape(22.dp),
                    color = option.background,
                    border = BorderStroke(
                        if (selected) 2.dp else 1.dp,
                        option.accent.copy(alpha = if (selected) 0.80f else 0.18f),
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(22.dp))
                        .clickable(role = Role.RadioButton) { theme.select(option) }
                        .semantics { this.selected = selected },
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(
                            Modifier.fillMaxWidth().height(62.dp)
                                .background(Brush.linearGradient(listOf(option.accent.copy(alpha = 0.22f), option.accent.copy(alpha = 0.04f))), RoundedCornerShape(14.dp))
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The first icon has weight(1f), so it takes the leftover width and
                            // pushes the check icon to the end of the preview strip.
                            Icon(
                                if (option.dark) Icons.Rounded.DarkMode else Icons.Rounded.WaterDrop,
                                null,
                                Modifier.weight(1f).size(28.dp),
                                if (option.dark) Color.White else option.accent,
                            )
                            Icon(
                                if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                                null,
                                Modifier.size(22.dp),
                                if (option.dark) Color.White else option.accent,
                            )
                        }
                        // Text colors depend only on the dark flag: white for dark themes, and a
                        // fixed dark tint on light backgrounds.
                        MoodText(option.title, color = if (option.dark) Color.White else Color(0xFF24212C), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // Dark themes share one description and PINK gets its own. Every other
                        // light theme falls through to the last text, so a newly added light theme
                        // would show that text too.
                        MoodText(
                            if (option.dark) "Derin tonlar, parlak vurgular" else if (option == MoodTheme.PINK) "Yumuşak gül pembesi" else "Ferah buz mavisi",
                            color = if (option.dark) Color.White.copy(alpha = 0.72f) else Color(0xFF787480),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws an icon beside a bold title. The tint default reads the theme's primary color at the call
 * site, so callers only pass a color when they want a different one.
 */
@Composable
fun SectionTitle(title: String, icon: ImageVector, tint: Color = MaterialTheme.colorScheme.primary) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(25.dp))
        MoodText(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws a full-width tappable card. Surface's onClick handles the click and the ripple, and tint
 * colors both the icon and its 10% alpha backdrop.
 */
@Composable
fun SettingsRow(
    title: String,
    detail: String,
    icon: ImageVector,
    tint: Color,
    click: () -> Unit,
) {
    Surface(
        onClick = click,
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.11f)),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).background(tint.copy(alpha = 0.10f), RoundedCornerShape(16.dp)),
                Alignment.Center,
            ) {
                Icon(icon, null, tint = tint, modifier = Modifier.size(26.dp))
            }
            // weight(1f) gives the texts all of the leftover width, so the chevron stays at the
            // end however long the title or detail is.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                MoodText(title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                MoodText(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 20.sp, style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.Rounded.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), modifier = Modifier.size(21.dp))
        }
    }
}

/**
 * Shows an info icon next to text on a tinted rounded background. Alignment.Top keeps the icon
 * beside the first line when the text wraps.
 */
@Composable
fun NoticeCard(text: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Rounded.Info, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(19.dp))
        MoodText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 21.sp, style = MaterialTheme.typography.bodyMedium)
    }
}
