/*
 * Runs a step-by-step guided tour that dims the screen, leaves one element uncovered and shows a
 * card explaining it. Screens wrap their content in TourHost with a scope name, and elements mark
 * themselves with tourTarget. Each marked element writes its window bounds into the shared tour's
 * positions map under "scope/id". The host looks up the bounds for the current step's target and
 * draws TourOverlay over them. The tour object comes from LocalInterfaceTour; when none is
 * provided, targets are left unchanged and no overlay is drawn, and the card's buttons call back
 * into the tour to go back, advance or finish the scope.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Steps per scope, in display order; each step's target must match an id passed to tourTarget
 * inside the same scope. The list size is the total shown as "n / total", so adding or removing an
 * entry changes the counter and which step gets the Done label.
 */
internal val tourSteps = mapOf(
    "home" to listOf(
        TourStep("settings", "Sana göre ayarla", "Ayarlar'dan görünümünü, dilini ve müzik servisini de değiştirebilirsin. Dokunarak açabilir ya da devam edebilirsin.", "Make it yours", "Change appearance, language and music service in Settings. Open the real button or continue."),
        TourStep("data", "Müzik zevkini ekle", "Verilerim, Spotify, Apple Music ve YouTube geçmiş arşivlerini kabul eder. Ham arşivin cihazında kalır.", "Add your music taste", "My data accepts Spotify, Apple Music and YouTube history archives. Your raw archive stays on this device."),
        TourStep("direction", "Müziğin yönünü seç", "Stabilizasyon dengelenmeye, Modumla eşleş ise mevcut duyguna eşlik etmeye yönelir. Geçiş yapınca hazır listelerin korunur.", "Choose a direction", "Stabilization supports balance; Match my mood follows your current emotion. Switching keeps the prepared lists."),
        TourStep("catalog", "Şarkı havuzun", "Analizler internetten yüklenir. Müzik geçmişin varsa önerileri kendi dinleme havuzuna da dayandırabilirsin.", "Your song pool", "Analyses load online. Imported listening history can also guide your recommendations."),
        TourStep("measurement", "İlk seçimini yap", "Bu karta dokun. Duygunu, bedenini ve enerjini ayrı ayrı belirttiğinde sana özel şarkılar hazırlanır.", "Make your first check-in", "Tap this card. Choose emotion, body and energy separately to prepare your recommendations.")
    ),
    "settings" to listOf(
        TourStep("appearance", "Renklerin", "Açık veya koyu pembe ve mavi temalardan birini seç.", "Your colors", "Choose a light or dark pink or blue theme."),
        TourStep("language", "Uygulama dili", "Türkçe ve İngilizce arasında buradan geçebilirsin. Bazı ayrıntılı açıklamalar henüz Türkçe olabilir.", "App language", "Switch between Turkish and English here. Some detailed explanations may still be in Turkish."),
        TourStep("player", "Müziği nerede açalım?", "Başlat düğmesi seçtiğin servisi kullanır. Spotify listesi ve YouTube liste/sıra akışı ayrı çalışır.", "Where should music open?", "Start uses your selected service. Spotify playlists and YouTube playlist/queue flows work separately.")
    ),
    "data" to listOf(
        TourStep("library", "Geçmişini içe aktar", "Servisten arşivini iste, ZIP'i açmadan Veri yükle'ye dokun. Aynı arşiv tekrar yüklendiğinde dinlemeler ikiye katlanmaz.", "Import your history", "Request your archive, then choose Import data without unzipping it. Importing the same archive again does not double your plays."),
        TourStep("import_spotify", "Spotify", "Extended Streaming History JSON arşivini yükleyebilirsin.", "Spotify", "Import your Extended Streaming History JSON archive."),
        TourStep("import_appleMusic", "Apple Music", "Apple gizlilik portalından aldığın müzik geçmişini yükleyebilirsin.", "Apple Music", "Import your music history from Apple's privacy portal."),
        TourStep("import_youtube", "YouTube Music", "Google Takeout'tan aldığın YouTube geçmişini yükleyebilirsin.", "YouTube Music", "Import YouTube history from Google Takeout.")
    ),
    "manual" to listOf(
        TourStep("emotion", "Duygunun ailesini aç", "Bir kümeye basılı tut; açılan alt duygulardan birine kayıp bırak. İstersen Liste görünümü'nü kullan.", "Open an emotion family", "Hold a family, slide to an emotion, then release. You can also use List view."),
        TourStep("body", "Bedenin nasıl?", "Bu alan fiziksel dinçliğini sorar. Duygundan ve enerjinden bağımsız düşün. Dikey sürükle ya da mevcut seviyeyi koru.", "How does your body feel?", "Describe physical freshness separately from mood and energy. Drag vertically or keep the current level."),
        TourStep("energy", "Enerjin nasıl?", "Zihinsel ve genel canlılık seviyeni seç. Manuel giriş bir sensör ölçümü değildir.", "How is your energy?", "Choose your mental and overall energy. A manual check-in is not a sensor measurement."),
        TourStep("save", "Seçimini kaydet", "Kaydet'e dokunduğunda gerçek ölçümün işlenir ve önerilerin hazırlanır.", "Save your check-in", "Tap Save to process your check-in and prepare recommendations.")
    ),
    "playlist" to listOf(
        TourStep("playback", "Listen hazır", "Başlat seçtiğin serviste listeyi hazırlar. Yenile yeni öneri üretir; modlar arasında geçiş hazır listeleri sıfırlamaz.", "Your list is ready", "Start prepares music in the selected service. Refresh generates new suggestions; switching modes keeps prepared lists.")
    )
)

/**
 * Null by default, which turns tourTarget into a no-op and keeps TourHost from drawing any
 * overlay.
 */
internal val LocalInterfaceTour = staticCompositionLocalOf<InterfaceTour?> { null }
/**
 * Set by TourHost for its content, so a tourTarget outside any host registers under "home".
 */
internal val LocalTourScope = staticCompositionLocalOf { "home" }

internal fun Modifier.tourTarget(id: String): Modifier = composed {
    // Returning the receiver unchanged means no test tag, bring-into-view or position tracking is
    // added when no tour is provided.
    val tour = LocalInterfaceTour.current ?: return@composed this
    val scope = LocalTourScope.current
    // The scope prefix keeps equal ids on different screens from overwriting each other's bounds.
    val key = "$scope/$id"
    val requester = remember { BringIntoViewRequester() }
    // On the home screen the playlist step takes over once the home steps are done.
    val isCurrent = tour.step(scope)?.target == id ||
        (scope == "home" && tour.step(scope) == null && tour.playlistReady && tour.step("playlist")?.target == id)
    // Keyed on tour and key, so the old entry is removed when the element leaves composition or
    // its key changes, and the host stops spotlighting stale bounds.
    DisposableEffect(tour, key) {
        onDispose { tour.positions.remove(key) }
    }
    // Restarts whenever isCurrent flips; only the switch to true scrolls the element into view, so
    // a target off-screen in a scrolling list becomes visible before the overlay points at it.
    LaunchedEffect(isCurrent) {
        if (isCurrent) requester.bringIntoView()
    }
    this
        .testTag("tour-target-$scope-$id")
        .bringIntoViewRequester(requester)
        .onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // Writes only on a real change, so repeated layout passes with the same bounds do not
            // touch the shared map.
            if (tour.positions[key] != bounds) tour.positions[key] = bounds
        }
}

/**
 * Must wrap content that uses tourTarget so LocalTourScope matches the scope whose steps it shows;
 * visible = false keeps tracking targets but hides the overlay.
 */
@Composable
internal fun TourHost(scope: String, visible: Boolean = true, content: @Composable () -> Unit) {
    val tour = LocalInterfaceTour.current
    // Window position of this host, needed because target bounds are in window coordinates while
    // the overlay draws in the host's own space.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.fillMaxSize().onGloballyPositioned { rootOffset = it.boundsInWindow().topLeft }) {
        // Content is placed first so the overlay that follows is drawn above it.
        CompositionLocalProvider(LocalTourScope provides scope, content = content)
        // Mirrors the switch in tourTarget: on home, once home has no current step and
        // playlistReady is true, the playlist steps drive the overlay.
        val active = if (scope == "home" && tour?.step(scope) == null && tour?.playlistReady == true) "playlist" else scope
        val step = tour?.step(active)
        // Targets are always registered under the host's own scope.
        val target = step?.let { tour.positions["$scope/${it.target}"] }
        // Nothing is drawn until the target has reported its bounds at least once, so the first
        // frame of a step can lack an overlay.
        if (visible && step != null && target != null) {
            // Example: target at window (100, 300) with the host at window (0, 80) gives a frame
            // at (100, 220) in host space.
            val frame = target.translate(-rootOffset)
            // tourSteps.getValue throws if active has no entry in tourSteps, so any scope that
            // yields a step must be a key there; the callbacks are remembered per tour and active
            // scope so the overlay gets the same lambdas across recompositions.
            TourOverlay(
                step,
                frame,
                tour.index(active),
                tourSteps.getValue(active).size,
                back = remember(tour, active) { { tour.back(active) } },
                next = remember(tour, active) { { tour.next(active) } },
                skip = remember(tour, active) { { tour.finish(active) } }
            )
        }
    }
}

@Composable
private fun TourOverlay(
    step: TourStep,
    frame: Rect,
    index: Int,
    total: Int,
    back: () -> Unit,
    next: () -> Unit,
    skip: () -> Unit
) {
    val density = LocalDensity.current
    // Reset for each step, because the card height decides placement above the target and the old
    // step's height would be wrong.
    var cardSize by remember(step) { mutableStateOf(IntSize.Zero) }
    val isEnglish = LocalAppLanguage.current.language == AppLanguage.ENGLISH
    BoxWithConstraints(Modifier.fillMaxSize().testTag("interface-tour")) {
        val margin = with(density) { 12.dp.toPx() }
        val whole = Rect(0f, 0f, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
        // The spotlight is widened by 4 px on every side and clipped to the host area, so a target
        // partly off-screen yields only its visible part or an empty rect.
        val hole = frame.inflate(4f).intersect(whole)
        Canvas(Modifier.fillMaxSize()) {
            // Even-odd fill leaves the highlighted target uncovered.
            val path = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(whole)
                // An empty hole is skipped, so the whole area stays dimmed when the target lies
                // fully outside the host.
                if (!hole.isEmpty) addRoundRect(RoundRect(hole, CornerRadius(22.dp.toPx())))
            }
            drawPath(path, Color(0xFF142238).copy(alpha = 0.46f))
            // Outline drawn on the hole's rim with the same corner radius as the cutout.
            if (!hole.isEmpty) drawRoundRect(
                Color.White.copy(alpha = 0.9f),
                topLeft = hole.topLeft,
                size = hole.size,
                cornerRadius = CornerRadius(22.dp.toPx()),
                style = Stroke(2.dp.toPx())
            )
        }
        // Free space above and below the hole, each minus a margin on both sides of the card.
        val topSpace = hole.top - margin * 2
        val bottomSpace = whole.bottom - hole.bottom - margin * 2
        // Below wins when it has at least 220 dp or at least as much room as above. Example at
        // density 1 with an 800 px high host and a hole from 600 to 700: bottomSpace 76, topSpace
        // 576, so the card goes above.
        val preferBelow = bottomSpace >= with(density) { 220.dp.toPx() } || bottomSpace >= topSpace
        // Caps the card height to the chosen side but never below 130 dp, so a cramped side can
        // still overlap the target.
        val availableHeight = (if (preferBelow) bottomSpace else topSpace)
            .coerceAtLeast(with(density) { 130.dp.toPx() })
        // Continuing the example with a 200 px card: y = 600 − 12 − 200 = 388, kept within [12,
        // 588]. The upper bound never drops below margin, so a card taller than the host pins to
        // the top. Before the card is measured cardSize is zero, so an above card starts at
        // hole.top − margin, and onSizeChanged then stores the size and triggers a new placement.
        val y = (if (preferBelow) hole.bottom + margin else hole.top - margin - cardSize.height)
            .coerceIn(margin, (whole.bottom - cardSize.height - margin).coerceAtLeast(margin))
        // The card starts at x = margin and is at most 380 dp wide; the end padding keeps it off
        // the right edge on narrow screens.
        Surface(
            Modifier.offset { IntOffset(margin.roundToInt(), y.roundToInt()) }
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .padding(end = 24.dp)
                .heightIn(max = with(density) { availableHeight.toDp() })
                .onSizeChanged { cardSize = it }
                .testTag("tour-card"),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 10.dp
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Weight without fill lets the text shrink and scroll when heightIn caps the card,
                // so the button row below stays visible.
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // index is zero-based, so the first step reads "1 / total".
                    Text("${index + 1} / $total", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(if (isEnglish) step.englishTitle else step.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(if (isEnglish) step.englishDetail else step.detail, fontSize = 14.sp, lineHeight = 20.sp)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(skip) { Text(if (isEnglish) "Skip" else "Atla") }
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        // Back is hidden on the first step of the active scope.
                        if (index > 0) TextButton(back) { Text(if (isEnglish) "Back" else "Geri") }
                        // The same next callback runs on every step; only its label changes to
                        // Done when index is the last one.
                        Button(next) { Text(if (index + 1 == total) if (isEnglish) "Done" else "Tamam" else if (isEnglish) "Next" else "Devam") }
                    }
                }
            }
        }
    }
}
