/*
 * Runs a paged onboarding flow in Compose. MoodOnboarding keeps the chosen measurement provider
 * and the current page in saveable state. It gets the ordered page list from
 * IntroductionPage.visible for that provider, shows the current page through AnimatedContent, and
 * draws a step indicator with back and continue buttons underneath. The playback destination is
 * read from and written to LocalPlaybackSettings instead of local state, so only the provider
 * reaches the complete callback. SelectionTile is the card shared by every page and by
 * PlaybackSelection. Its selectableTile modifier adds radio-button click semantics only when the
 * tile is interactive.
 */
package com.dorvizo.moodmusic.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AccessibilityNew
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.Watch
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvizo.moodmusic.R
import com.dorvizo.moodmusic.core.MeasurementProvider
import com.dorvizo.moodmusic.core.PlaybackDestination

internal const val ONBOARDING_VERSION = 1

/**
 * A null initialProvider starts the flow on MANUAL, and a null close hides the header's close
 * button. complete runs only when the continue button is pressed on the last visible page.
 * connectHealth and healthStatus are used only on the HEALTH page.
 */
@Composable
internal fun MoodOnboarding(initialProvider: MeasurementProvider?, connectHealth: () -> Unit, healthStatus: String?, close: (() -> Unit)? = null, complete: (MeasurementProvider) -> Unit) {
    // rememberSaveable has no keys, so initialProvider is read only on first composition. A later
    // change to that argument does not reset a choice that was saved or already made.
    var selected by rememberSaveable { mutableStateOf(initialProvider ?: MeasurementProvider.MANUAL) }
    // The page is saved by value, so after recreation the flow resumes on the same page rather
    // than at AWARENESS.
    var page by rememberSaveable { mutableStateOf(IntroductionPage.AWARENESS) }
    // The list is recomputed on every recomposition from the current selection, so picking another
    // provider on the DEVICE page can change which pages follow and the total shown in the header.
    val pages = IntroductionPage.visible(selected)
    // If the saved page is not in the visible list, indexOf returns -1 and this clamps it to 0.
    // The header then reads "1 / n", back is disabled, and continue jumps to pages[1] while the
    // displayed page stays unchanged.
    val index = pages.indexOf(page).coerceAtLeast(0)
    val colors = MaterialTheme.colorScheme
    val settings = LocalMoodTheme.current
    val playback = LocalPlaybackSettings.current
    // This is disabled on the first page so that system back falls through to the enclosing
    // handler. Otherwise it steps to the previous page of the visible list, the same as the
    // on-screen back button.
    BackHandler(enabled = index > 0) { page = pages[index - 1] }
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.background, colors.surface, colors.background)))
            .testTag("onboarding"),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.ic_moodmusic), null, Modifier.size(30.dp))
            MoodText("MoodMusic", Modifier.weight(1f).padding(start = 8.dp), fontWeight = FontWeight.Bold)
            // Both numbers come from the visible list, not the full enum. For example, index 1 in
            // a five-page list reads "2 / 5".
            MoodText("${index + 1} / ${pages.size}", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            // The button passes the caller's close lambda directly as onClick, so closing skips
            // complete and reports no provider.
            close?.let { TextButton(onClick = it) { MoodText("Kapat", color = colors.onSurfaceVariant) } }
        }

        // For a move from AWARENESS to APPEARANCE, direction is 1. On a 360 px wide container the
        // new page enters from 30 px to the right while the old one leaves 30 px to the left.
        // SizeTransform(false) turns off clipping while the size changes.
        AnimatedContent(
            page,
            Modifier.weight(1f).fillMaxWidth(),
            transitionSpec = {
                // Slide towards the direction of travel through the pages
                val direction = if (targetState.ordinal > initialState.ordinal) 1 else -1
                (fadeIn(tween(260)) + slideInHorizontally(tween(360, easing = FastOutSlowInEasing)) { width -> direction * width / 12 }) togetherWith
                    (fadeOut(tween(160)) + slideOutHorizontally(tween(260)) { width -> -direction * width / 12 }) using SizeTransform(false)
            },
            label = "introduction page",
        ) { current ->
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 26.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                MoodText(current.eyebrow, color = colors.primary, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, style = MaterialTheme.typography.labelSmall)
                // The heading semantics let screen readers jump between page titles.
                MoodText(current.title, fontWeight = FontWeight.Bold, fontSize = 38.sp, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
                MoodText(current.detail, color = colors.onSurfaceVariant, fontSize = 24.sp, style = MaterialTheme.typography.bodyLarge)

                when (current) {
                    IntroductionPage.AWARENESS -> {
                        MoodMotionArtwork(Modifier.fillMaxWidth().height(190.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                            SignalPill("Duygu", Icons.Rounded.Face, Modifier.weight(1f))
                            SignalPill("Beden", Icons.Rounded.AccessibilityNew, Modifier.weight(1f))
                            SignalPill("Enerji", Icons.Rounded.Bolt, Modifier.weight(1f))
                        }
                        IntroductionNote("Bir tıbbi değerlendirme değil; sana eşlik eden bir müzik deneyimi.")
                    }
                    IntroductionPage.APPEARANCE -> {
                        MoodMotionArtwork(Modifier.fillMaxWidth().height(140.dp))
                        AppearancePicker()
                    }
                    // Each tile compares its provider with selected, so exactly one shows as
                    // checked. Tapping one updates selected, which recomposes the flow and
                    // recomputes the page list above.
                    IntroductionPage.DEVICE -> {
                        listOf(
                            Triple(MeasurementProvider.MANUAL, "Saat kullanmıyorum", "Duygu haritası · beden · enerji"),
                            Triple(MeasurementProvider.WEAR_OS, "Galaxy Watch / Wear OS", "Sağlık uygulaman ve Health Connect ile"),
                            Triple(MeasurementProvider.HEALTH_CONNECT, "Diğer saat ve bileklikler", "Health Connect'e aktarılan mevcut veriler"),
                        ).forEach { (provider, title, detail) ->
                            SelectionTile(
                                title,
                                detail,
                                selected == provider,
                                Modifier.fillMaxWidth(),
                                { selected = provider },
                                icon = if (provider == MeasurementProvider.MANUAL) Icons.Rounded.TouchApp else Icons.Rounded.Watch,
                            )
                        }
                        IntroductionNote("Apple Watch Android'e doğrudan bağlanmaz. Huawei ve diğer markalarda uyumluluk, Health Connect'e veri aktarımına bağlıdır.")
                    }
                    IntroductionPage.HEALTH -> {
                        MoodMotionArtwork(Modifier.fillMaxWidth().height(140.dp), 1)
                        IntroductionNote("Eksik bir sinyal sıfır sayılmaz. Ölçüm yalnız gerçekten bulunan verilerle değerlendirilir. İzin vermeden de manuel kullanım hazırdır.")
                        // The button calls connectHealth directly without changing pages. Any
                        // result comes back only through healthStatus, which is shown below it
                        // when non-null.
                        OutlinedButton(connectHealth, Modifier.fillMaxWidth()) { MoodText("İzin ver ve eşle") }
                        healthStatus?.let { MoodText(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    IntroductionPage.MUSIC -> {
                        MoodMotionArtwork(Modifier.fillMaxWidth().height(150.dp), 2)
                        // These tiles are illustrations. With interactive = false their empty
                        // click lambdas are never attached and no radio indicator is drawn, and
                        // selected is fixed at false so they keep the neutral tint.
                        SelectionTile("Stabilizasyon", "Daha dengeli bir akış", false, Modifier.fillMaxWidth(), {}, icon = Icons.Rounded.GraphicEq, interactive = false)
                        SelectionTile("Modumla eşleş", "Şu anına eşlik eden parçalar", false, Modifier.fillMaxWidth(), {}, icon = Icons.Rounded.MusicNote, interactive = false)
                        IntroductionNote("İki yönün listesi ayrı tutulur. Geçiş yaptığında korunur; farklı parçalar için Yenile'ye dokun.")
                    }
                    IntroductionPage.LIBRARY -> {
                        MoodMotionArtwork(Modifier.fillMaxWidth().height(140.dp), 1)
                        SelectionTile("Spotify · Apple Music · YouTube", "Dinleme geçmişini dosya olarak ekle", false, Modifier.fillMaxWidth(), {}, icon = Icons.Rounded.LibraryMusic, interactive = false)
                        IntroductionNote("Arşiv yüklemek zorunlu değil. Üyeliksiz kullanımda kişisel dinleme geçmişin cihazında kalır.")
                    }
                    IntroductionPage.PLAYER -> {
                        // Selection here goes through playback.select and is read back from
                        // playback.destination. The choice lives in the shared playback settings,
                        // not in this composable, and is not passed to complete.
                        PlaybackDestination.entries.forEach { destination ->
                            SelectionTile(destination.title, destination.detail, playback.destination == destination, Modifier.fillMaxWidth(),
                                { playback.select(destination) }, icon = Icons.Rounded.PlayCircle)
                        }
                        // Only SPOTIFY gets the Spotify note. Every other destination shows the
                        // YouTube text.
                        IntroductionNote(
                            if (playback.destination == PlaybackDestination.SPOTIFY)
                                "Spotify listesi MoodMusic hesabında oluşturulur. İlk Başlat'ta liste adını ve paylaşımını onaylarsın. Kendi hesabına aktarım ayrı bir seçenektir."
                            else "YouTube'da kalıcı liste için MoodMusic oturumu, hizmet bağlantısı ve günlük kota gerekir. Uygun değilse geçici sıra açılır.",
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
        }

        Column(
            Modifier.fillMaxWidth().background(colors.background.copy(alpha = 0.95f)).padding(horizontal = 22.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // There is one dot per visible page. The current page's dot animates to 22 dp wide
                // at full alpha, and the others to 6 dp at 0.18 alpha, over 240 ms whenever page
                // changes.
                pages.forEach { current ->
                    val width by animateDpAsState(if (current == page) 22.dp else 6.dp, tween(240), label = "step width")
                    Box(
                        Modifier.padding(horizontal = 3.dp).size(width = width, height = 5.dp)
                            .background(colors.primary.copy(alpha = if (current == page) 1f else 0.18f), CircleShape),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The back button is left out on the first page, matching the BackHandler
                // condition, so pages[index - 1] is never read at index 0.
                if (index > 0) {
                    OutlinedIconButton(onClick = { page = pages[index - 1] }, modifier = Modifier.size(54.dp)) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Önceki", Modifier.size(20.dp))
                    }
                }
                Button(
                    onClick = { if (index < pages.lastIndex) page = pages[index + 1] else complete(selected) },
                    modifier = Modifier.weight(1f).heightIn(min = 54.dp),
                    shape = RoundedCornerShape(19.dp),
                ) {
                    // The label follows the same lastIndex test as the click handler, so the
                    // finishing text appears exactly when pressing will call complete.
                    MoodText(if (index == pages.lastIndex) "MoodMusic'i aç" else "Devam", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, Modifier.size(18.dp))
                }
            }
        }
    }
}

/**
 * Shows the same destination tiles as the PLAYER page, without the explanatory note, bound to
 * LocalPlaybackSettings through the same select call.
 */
@Composable
internal fun PlaybackSelection() {
    val settings = LocalPlaybackSettings.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PlaybackDestination.entries.forEach { destination ->
            SelectionTile(
                destination.title,
                destination.detail,
                settings.destination == destination,
                Modifier.fillMaxWidth(),
                { settings.select(destination) },
                icon = Icons.Rounded.PlayCircle,
            )
        }
    }
}

@Composable
private fun SignalPill(title: String, icon: ImageVector, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)) {
        Column(Modifier.padding(vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(icon, null, Modifier.size(21.dp), MaterialTheme.colorScheme.primary)
            MoodText(title, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun IntroductionNote(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.primary.copy(alpha = 0.045f),
                RoundedCornerShape(18.dp),
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            Icons.Rounded.Info,
            null,
            Modifier.size(17.dp),
            MaterialTheme.colorScheme.primary,
        )
        MoodText(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 18.sp,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SelectionTile(title: String, detail: String, selected: Boolean, modifier: Modifier, click: () -> Unit, swatch: Color? = null, icon: ImageVector = Icons.Rounded.Palette, interactive: Boolean = true) {
    val colors = MaterialTheme.colorScheme
    // The container tint animates over 200 ms between primaryContainer and surface. The border
    // alpha also switches between 0.6 and 0.12 with selection.
    val background by animateColorAsState(if (selected) colors.primaryContainer else colors.surface, tween(200), label = "selection tint")
    // Non-interactive tiles keep the caller's modifier as is, so they are neither clickable nor
    // announced as selectable.
    val semanticsModifier = if (interactive) modifier.selectableTile(selected, click) else modifier
    Surface(semanticsModifier, shape = RoundedCornerShape(22.dp), color = background, border = BorderStroke(1.dp, colors.primary.copy(alpha = if (selected) 0.6f else 0.12f))) {
        Row(Modifier.padding(16.dp).heightIn(min = 42.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (swatch != null) Box(Modifier.size(28.dp).background(swatch, CircleShape))
            else Icon(icon, null, Modifier.size(26.dp), colors.primary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                MoodText(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                MoodText(detail, color = colors.onSurfaceVariant, fontSize = 17.sp, style = MaterialTheme.typography.bodySmall)
            }
            // Only interactive tiles get the check or empty-circle icon, so illustration tiles do
            // not look like choices.
            if (interactive) {
                Icon(
                    if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                    null,
                    Modifier.size(20.dp),
                    if (selected) colors.primary else colors.outline,
                )
            }
        }
    }
}

/**
 * clickable with Role.RadioButton lets accessibility services announce each tile as one option in
 * a group, and the semantics block reports its selected state. mergeDescendants is false, so this
 * block does not itself merge the child texts into one node.
 */
private fun Modifier.selectableTile(selected: Boolean, click: () -> Unit): Modifier = clickable(role = Role.RadioButton, onClick = click).semantics(mergeDescendants = false) {
    this.selected = selected
}
