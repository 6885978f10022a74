/*
 * Lets the user pick an emotion and set body and energy levels, then passes all three to `save`.
 * The emotion comes either from a radial two-level network (families first, then the emotions of
 * one family) or from a grouped radio list. ManualMoodScreen keeps the saveable selection state
 * and shows two VerticalLevel gauges that report 0..1 fills. EmotionNetwork places nodes on a
 * circle with nodePosition and keeps family, angle and hover in state holders. It hands these
 * holders to its pointer handler and to openFamily and finish, so gestures and accessibility
 * clicks change the same state. Energy is kept as a 0..1 fill and mapped to arousal -1..1 only for
 * its label.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessibilityNew
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.emotionFamilies
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun ManualMoodScreen(previous: MoodResult?, save: (ManualEmotion, Double, Double) -> Unit) {
    var emotionId by rememberSaveable { mutableStateOf<String?>(null) }
    // With no previous result the body fill starts at 0.64.
    var body by rememberSaveable { mutableFloatStateOf(previous?.bodyLevel?.toFloat() ?: .64f) }
    // Maps the previous arousal (-1..1) to a 0..1 fill: arousal -0.5 gives (−0.5 + 1) / 2 = 0.25,
    // and no previous result gives 0.5.
    var energy by rememberSaveable { mutableFloatStateOf(((previous?.arousalScore ?: 0.0) + 1.0).toFloat() / 2f) }
    var listMode by rememberSaveable { mutableStateOf(false) }
    val tour = LocalInterfaceTour.current
    // Keyed on emotionId, so it reruns on each new selection and reports the tour action only once
    // an emotion is chosen.
    LaunchedEffect(emotionId) {
        if (emotionId != null) tour?.action("manual", "emotion")
    }
    // An id that matches no entry yields null, which keeps the save button disabled.
    val emotion = ManualEmotion.entries.firstOrNull { it.id == emotionId }
    val scheme = MaterialTheme.colorScheme
    // Treats the theme as dark when background luminance is below 0.2. The copied scheme is
    // installed by the nested MaterialTheme, so EmotionNetwork and VerticalLevel read these
    // colours through MaterialTheme.colorScheme.
    val dark = scheme.background.luminance() < .2f
    val themedScheme = scheme.copy(
        primary = if (dark) Color(0xFF91BAFF) else ManualControlColors.blue,
        onPrimary = if (dark) ManualControlColors.ink else Color.White,
        background = if (dark) Color(0xFF111C2B) else Color(0xFFF8FAFF),
        surface = if (dark) Color(0xFF1C2B3D) else Color.White,
        onSurface = if (dark) Color(0xFFECF3FF) else ManualControlColors.ink,
        onSurfaceVariant = if (dark) Color(0xFFAFBED2) else Color(0xFF52647C),
    )
    MaterialTheme(colorScheme = themedScheme) {
        Box(Modifier.fillMaxSize().background(themedScheme.background), contentAlignment = Alignment.TopCenter) {
            // Draws two soft radial glows behind the content, placed and sized as fractions of the
            // canvas so they scale with the screen.
            Canvas(Modifier.fillMaxSize()) {
                val blueCenter = Offset(size.width * .12f, size.height * .22f)
                drawCircle(Brush.radialGradient(listOf(ManualControlColors.blue.copy(alpha = if (dark) .16f else .075f), Color.Transparent), blueCenter, size.width * .82f), size.width * .82f, blueCenter)
                val redCenter = Offset(size.width * .96f, size.height * .68f)
                drawCircle(Brush.radialGradient(listOf(ManualControlColors.coral.copy(alpha = if (dark) .12f else .055f), Color.Transparent), redCenter, size.width * .7f), size.width * .7f, redCenter)
            }
            // Caps the content at 480dp. The inner column takes weight 1 and scrolls, so the save
            // button below it stays pinned at the bottom.
            Column(Modifier.widthIn(max = 480.dp).fillMaxSize(), Arrangement.Top, Alignment.Start) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        MoodText("Duygu", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // Both views set the same emotionId, so switching views keeps the current
                        // choice.
                        TextButton({ listMode = !listMode }) { MoodText(if (listMode) "Ağ görünümü" else "Liste görünümü", fontSize = 12.sp) }
                    }
                    MoodText("Basılı tut · kaydır · bırak", color = themedScheme.onSurfaceVariant, fontSize = 12.sp)
                    if (listMode) emotionFamilies.forEach { family ->
                        MoodText(family.title, Modifier.fillMaxWidth().padding(top = 16.dp), color = themedScheme.primary, fontWeight = FontWeight.Bold)
                        family.emotions.forEach { item ->
                            Row(Modifier.fillMaxWidth().clickable { emotionId = item.id }.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Selection is compared on the resolved enum, so an unknown stored
                                // id selects no row.
                                RadioButton(emotion == item, { emotionId = item.id })
                                MoodText(item.title, Modifier.weight(1f))
                            }
                        }
                    } else Box(Modifier.tourTarget("emotion")) {
                        EmotionNetwork(emotion) { emotionId = it.id }
                    }
                    Surface(shape = RoundedCornerShape(32.dp), color = themedScheme.surface, border = BorderStroke(1.dp, themedScheme.primary.copy(.1f)), tonalElevation = 0.dp, shadowElevation = 0.dp) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp), Arrangement.SpaceEvenly, Alignment.Top) {
                            VerticalLevel("Beden", bodyLabel(body), Icons.Rounded.AccessibilityNew, body, change = { body = it })
                            // The label gets arousal, not the fill: a fill of 0.25 becomes 0.25 ×
                            // 2 − 1 = −0.5, which reads "Düşük".
                            VerticalLevel("Enerji", energyLabel(energy * 2.0 - 1.0), Icons.Rounded.Bolt, energy, ManualControlColors.coral, change = { energy = it })
                        }
                    }
                    MoodText("Saat gerekmez. Bedenini ve enerjini ayrı ayrı belirt.", Modifier.padding(12.dp), color = themedScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
                // Body and energy are passed as raw 0..1 fills, not as arousal. The null check
                // means a click with no emotion does nothing.
                Button({ emotion?.let { save(it, body.toDouble(), energy.toDouble()) } }, Modifier.tourTarget("save").fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp).heightIn(min = 52.dp), enabled = emotion != null, shape = RoundedCornerShape(22.dp), colors = ButtonDefaults.buttonColors(containerColor = themedScheme.primary, contentColor = themedScheme.onPrimary)) { MoodText(if (emotion == null) "Önce duygunu seç" else "Ölçümü kaydet", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
fun EmotionNetwork(selected: ManualEmotion?, onSelect: (ManualEmotion) -> Unit) {
    // The network always has a fixed height of 300dp, so the radius is usually limited by this
    // height on narrow phones.
    BoxWithConstraints(Modifier.fillMaxWidth().height(300.dp)) {
        // Family index -1 means the top level, where the nodes are families. The holder objects
        // are kept, not only the delegates, so they can be passed to the pointer handler,
        // openFamily and finish.
        val familyState = rememberSaveable { mutableIntStateOf(-1) }
        var familyIndex by familyState
        // Rotation of the emotion ring inside an open family. The initial −π/2 puts the first node
        // at the top.
        val angleState = rememberSaveable { mutableDoubleStateOf(-PI / 2.0) }
        var startAngle by angleState
        // Hover uses plain remember, so it is transient and is not restored after recreation.
        val hoverState = remember { mutableIntStateOf(-1) }
        var hovering by hoverState
        val size = IntSize(constraints.maxWidth, constraints.maxHeight)
        // Wrapped so the long-lived pointer handler and the helper functions always call the
        // latest onSelect.
        val currentSelect = rememberUpdatedState(onSelect)
        val family = emotionFamilies.getOrNull(familyIndex)
        // Top-level nodes are 66×48dp. Families with more than six emotions use 64dp-wide nodes so
        // they fit on the ring; other families use 74dp. Open-family nodes are 54dp tall.
        val nodeW = if (family == null) 66.dp else if (family.emotions.size > 6) 64.dp else 74.dp
        val nodeH = if (family == null) 48.dp else 54.dp
        val density = LocalDensity.current
        val nodeWidthPx = with(density) { nodeW.toPx() }
        val nodeHeightPx = with(density) { nodeH.toPx() }
        // Radius is half the smaller side minus half a node width minus an 8dp margin, capped at
        // 112dp and never negative. Example: 360×300dp with 66dp nodes gives 150 − 33 − 8 = 109dp.
        val radius = with(density) { min(min(size.width, size.height) / 2f - nodeWidthPx / 2f - 8.dp.toPx(), 112.dp.toPx()).coerceAtLeast(0f) }
        val center = Offset(size.width / 2f, size.height / 2f)
        // Shows the emotions of the open family, otherwise one node per family.
        val labels = family?.emotions?.map { it.title } ?: emotionFamilies.map { it.title }
        val scheme = MaterialTheme.colorScheme

        Box(
            Modifier.fillMaxSize()
                .testTag("emotionNetwork")
                .pointerInput(size, EmotionNetworkPointerInput(center, radius, familyState, angleState, nodeWidthPx, currentSelect, hoverState)),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(
                    Brush.radialGradient(listOf(scheme.primary.copy(alpha = .045f), Color.Transparent), center, radius),
                    radius,
                    center,
                )
                // Draws one curved wire from the hub to each node. The control points sit at 35%
                // and 72% along the spoke, shifted sideways by the bend.
                labels.indices.forEach { index ->
                    val position = nodePosition(center, radius, index, labels.size, if (family == null) -PI / 2 else startAngle)
                    val spoke = position - center
                    // The bend is the spoke turned 90° and scaled to 14%, so every wire curves the
                    // same way around the hub.
                    val bend = Offset(-spoke.y, spoke.x) * .14f
                    val wire = Path().apply {
                        moveTo(center.x, center.y)
                        cubicTo((center + spoke * .35f + bend).x, (center + spoke * .35f + bend).y, (center + spoke * .72f + bend).x, (center + spoke * .72f + bend).y, position.x, position.y)
                    }
                    // The wire to the hovered node is drawn more opaque (0.28 against 0.09).
                    drawPath(wire, scheme.primary.copy(alpha = if (hovering == index) .28f else .09f), style = Stroke(width = 1.dp.toPx()))
                }
            }
            // No nodes are composed until the box has a positive width, which keeps them from
            // stacking at zero positions.
            if (size.width > 0) labels.forEachIndexed { index, label ->
                val localizedLabel = localize(label)
                // Top-level nodes always start at the top; inside a family the ring uses
                // startAngle.
                val position = nodePosition(center, radius, index, labels.size, if (family == null) -PI / 2 else startAngle)
                val isFocused = hovering == index
                // A focused node grows by 3% with a damped spring.
                val scale by animateFloatAsState(if (isFocused) 1.03f else 1f, spring(dampingRatio = .8f), label = "emotion emphasis")
                Surface(
                    Modifier.offset { IntOffset((position.x - nodeWidthPx / 2f).roundToInt(), (position.y - nodeHeightPx / 2f).roundToInt()) }.size(nodeW, nodeH).scale(scale).semantics {
                        contentDescription = localizedLabel
                        role = Role.Button
                        // Mirrors the gesture flow for accessibility: at the top level a click
                        // opens the family at that index; inside a family it picks the emotion at
                        // that index.
                        onClick {
                            if (familyIndex < 0) openFamily(currentSelect, familyState, hoverState, angleState, index) else finish(familyState, currentSelect, hoverState, index)
                            true
                        }
                    },
                    shape = RoundedCornerShape(topStart = 18.dp, topEnd = 22.dp, bottomEnd = 17.dp, bottomStart = 21.dp),
                    color = scheme.surface,
                    border = BorderStroke(if (isFocused) 2.dp else 1.dp, scheme.primary.copy(alpha = if (isFocused) .7f else .14f)),
                    shadowElevation = if (isFocused) 6.dp else 2.dp,
                ) {
                    Box(Modifier.background(Brush.linearGradient(listOf(scheme.surface, scheme.primary.copy(alpha = if (isFocused) .18f else .065f)))).padding(4.dp), contentAlignment = Alignment.Center) {
                        // Labels longer than 14 characters drop to a 10sp font.
                        MoodText(label, fontSize = if (label.length > 14) 10.sp else 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 4)
                    }
                }
            }
            // When a family is open, the centre column offers an accessibility click that returns
            // to the family level. It has no visual click handler.
            Column(Modifier.align(Alignment.Center).width(84.dp).semantics {
                if (family != null) onClick(label = "Duygu gruplarına dön") {
                    familyIndex = -1
                    true
                }
            }, horizontalAlignment = Alignment.CenterHorizontally) {
                // The centre shows the hovered emotion of the open family, else the family title,
                // else the selected emotion. At the top level hovering never changes the centre
                // text.
                val centerTitle = family?.emotions?.getOrNull(hovering)?.title ?: family?.title ?: selected?.title
                if (centerTitle != null) MoodText(centerTitle, Modifier.clip(RoundedCornerShape(26.dp)).background(scheme.surface.copy(alpha = .88f)).padding(horizontal = 8.dp, vertical = 14.dp), color = scheme.onSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 15.sp)
            }
        }
    }
}

// Index of the node under the point, or -1 near the hub or away from every node.
internal fun nearest(center: Offset, radius: Float, nodePx: Float, touch: Offset, count: Int, startAngle: Double): Int {
    // Dead zone at the hub: with a radius of 100px, touches within 45px of the centre return -1.
    if ((touch - center).getDistance() < .45f * radius) return -1
    // Picks the closest node centre; the list is empty only when count is 0.
    val index = (0 until count).minByOrNull { (touch - nodePosition(center, radius, it, count, startAngle)).getDistance() } ?: return -1
    // The closest node counts only within 0.72 × node width. With 66px nodes, a touch 50px away is
    // rejected.
    return index.takeIf { (touch - nodePosition(center, radius, it, count, startAngle)).getDistance() <= .72f * nodePx } ?: -1
}

internal fun openFamily(select: State<(ManualEmotion) -> Unit>, familyState: MutableIntState, hoverState: MutableIntState, angleState: MutableDoubleState, index: Int) {
    val currentSelect by select
    var familyIndex by familyState
    var hovering by hoverState
    var startAngle by angleState
    // An index that matches no family is ignored.
    val target = emotionFamilies.getOrNull(index) ?: return
    // A family with a single emotion selects that emotion directly and stays at the top level,
    // without opening a ring.
    if (target.emotions.size == 1) {
        currentSelect(target.emotions.single())
        familyIndex = -1
        hovering = -1
        return
    }
    // Sets the emotion ring to start at the angle the family node had at the top level. With eight
    // families, index 2 gives 2 × 2π / 8 − π/2 = 0, so its ring starts on the right.
    startAngle = index * (PI * 2) / emotionFamilies.size - PI / 2.0
    familyIndex = index
    // Hover is cleared because the indices now refer to a different ring.
    hovering = -1
}

internal fun finish(familyState: MutableIntState, select: State<(ManualEmotion) -> Unit>, hoverState: MutableIntState, index: Int) {
    var familyIndex by familyState
    val currentSelect by select
    var hovering by hoverState
    // With no family open it returns early and leaves hover unchanged.
    val current = emotionFamilies.getOrNull(familyIndex) ?: return
    // A valid index selects the emotion and collapses back to the families. An out-of-range index
    // leaves the family open.
    current.emotions.getOrNull(index)?.let {
        currentSelect(it)
        familyIndex = -1
    }
    hovering = -1
}

/**
 * Steps 2π/count per index. Because screen y grows downward, the steps run clockwise: with count 4
 * and start −π/2, index 0 is at the top and index 1 is at the right.
 */
private fun nodePosition(center: Offset, radius: Float, index: Int, count: Int, startAngle: Double): Offset {
    val angle = startAngle + (PI * 2 * index) / count
    return center + Offset((cos(angle) * radius).toFloat(), (sin(angle) * radius).toFloat())
}

@Composable
fun VerticalLevel(title: String, label: String, icon: ImageVector, value: Float, accent: Color = ManualControlColors.blue, change: (Float) -> Unit) {
    // pointerInput(Unit) never restarts, so without this the gesture would keep calling the first
    // lambda it captured.
    val currentChange by rememberUpdatedState(change)
    val localizedTitle = localize(title)
    val localizedLabel = localize(label)
    // The drawn fill animates towards the value, while the percentage text shows the target value
    // at once.
    val animatedFill by animateFloatAsState(value, label = "level")
    val theme = MaterialTheme.colorScheme
    val dark = theme.surface.luminance() < .2f
    // Any title other than "Beden" maps to the "energy" tour key.
    val tourKey = if (title == "Beden") "body" else "energy"
    Column(Modifier.tourTarget(tourKey), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally) {
        MoodText(title, fontWeight = FontWeight.Bold)
        Box(Modifier.width(112.dp).height(168.dp).clip(RoundedCornerShape(30.dp)).background(Brush.verticalGradient(listOf(theme.surface, accent.copy(.07f)))).border(1.dp, accent.copy(.24f), RoundedCornerShape(30.dp)).semantics {
            contentDescription = localizedTitle
            // Reads, for example, "Dengeli, 64%" for a body fill of 0.64.
            stateDescription = localizedLabel + ", " + (value * 100).roundToInt() + "%"
            progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f, 0)
            // Accessibility-set progress is clamped to 0..1 before it is reported.
            setProgress { currentChange(it.coerceIn(0f, 1f)); true }
        }.pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // Maps the touch height to a fill with the top as 1 and the bottom as 0. In a
                // 168px box, a touch at y 42 gives 1 − 0.25 = 0.75.
                fun update(y: Float) { currentChange(1f - (y / size.height).coerceIn(0f, 1f)) }
                update(down.position.y); down.consume()
                // Follows only the pointer that started the gesture and stops when it lifts or
                // leaves the event.
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    update(change.position.y)
                    // Consuming each move keeps the enclosing vertical scroll from taking the
                    // drag.
                    change.consume()
                }
            }
        }, contentAlignment = Alignment.Center) {
            // The fill box grows from the bottom to the animated fraction of the gauge height.
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(animatedFill).background(Brush.verticalGradient(if (dark) listOf(accent.copy(.38f), accent.copy(.2f)) else listOf(lerp(Color.White, accent, .12f), lerp(Color.White, accent, .32f)))).border(1.dp, accent.copy(.2f), RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(icon, null, Modifier.size(34.dp), tint = if (dark) theme.onSurface else accent)
                MoodText("%" + (value * 100).roundToInt(), color = theme.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        MoodText(label, color = theme.onSurfaceVariant, fontSize = 12.sp)
    }
}

// Levels run 0..1 and are split into thirds. For example, the default body of 0.64 reads "Dengeli".
fun bodyLabel(level: Float): String = if (level < 1f / 3f) "Yorgun" else if (level > 2f / 3f) "Dinç" else "Dengeli"

// Arousal runs -1..1 and is split into thirds, so a fill of 0.75 (arousal 0.5) reads "Yüksek".
fun energyLabel(arousal: Double): String = if (arousal < -1.0 / 3.0) "Düşük" else if (arousal > 1.0 / 3.0) "Yüksek" else "Dengeli"
