/*
 * Draws decorative artwork on a Compose Canvas, choosing one of four figures by an integer kind,
 * with any kind other than 1, 2 or 3 falling back to wavy rings. A private composable reports
 * whether motion is allowed by combining the lifecycle state with the system animator setting. The
 * public composable uses that flag to pick either an endlessly reversing phase from 0 to 1 or a
 * fixed 0.5. Each draw pass reads the phase to nudge radii, bar heights and wave offsets slightly,
 * and an icon is drawn on top for every kind except 2.
 */
package com.dorvizo.moodmusic.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Returns true only while the lifecycle is at least RESUMED and
 * ValueAnimator.areAnimatorsEnabled() is true; the latter is false when the system animator
 * duration scale is zero.
 */
@Composable
private fun ambientMotionEnabled(): Boolean {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on the lifecycle, so a new owner gets fresh state that starts false until the effect
    // below runs.
    val enabled = remember(lifecycle) { mutableStateOf(false) }
    DisposableEffect(lifecycle) {
        fun refresh() {
            enabled.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                ValueAnimator.areAnimatorsEnabled()
        }
        // Every lifecycle event re-checks both conditions; the animator setting is read again only
        // when such an event arrives.
        val ownerObserver = LifecycleEventObserver { _, _ -> refresh() }
        lifecycle.addObserver(ownerObserver)
        // A direct refresh makes the value correct even when adding the observer delivers no
        // catch-up event.
        refresh()
        // Detaching on dispose, or when the lifecycle key changes, stops an old lifecycle from
        // writing into this state.
        onDispose { lifecycle.removeObserver(ownerObserver) }
    }
    return enabled.value
}

@Composable
fun MoodMotionArtwork(modifier: Modifier = Modifier, kind: Int = 0) {
    // Without ambient motion the artwork rests at its mid phase instead of animating.
    val phase: State<Float> = if (ambientMotionEnabled()) {
        // A 6000 ms tween in Reverse mode moves the phase from 0 to 1 and back, giving a 12 s full
        // breath.
        rememberInfiniteTransition(label = "quiet breathing").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(6000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "breath",
        )
    } else {
        remember { mutableFloatStateOf(0.5f) }
    }
    val accent = MaterialTheme.colorScheme.primary
    val support = MaterialTheme.colorScheme.onSurface
    val cardColor = MaterialTheme.colorScheme.surface
    // An empty clearAndSetSemantics block hides the whole artwork, icon included, from
    // accessibility services.
    Box(modifier.clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Sizes use the shorter side so figures fit non-square boxes; for example, a 300×200
            // box gives a unit of 200.
            val unit = min(size.width, size.height)
            val c = center
            val breath = phase.value
            // Soft radial glow whose diameter equals unit.
            drawCircle(Brush.radialGradient(listOf(accent.copy(.12f), Color.Transparent), center = c, radius = unit * .5f), radius = unit * .5f, center = c)
            when (kind) {
                // Six nodes sit 60° apart starting at the top (−π/2), at 0.32 to 0.332 of unit
                // from the centre; a card-coloured disc covers the spoke's end before the ring and
                // dot are drawn.
                1 -> repeat(6) { i: Int ->
                    val a = Math.PI * 2 * i / 6 - Math.PI / 2
                    val node = c + Offset(cos(a).toFloat(), sin(a).toFloat()) * (unit * (.32f + breath * .012f))
                    drawLine(accent.copy(.17f), c, node, 1.5.dp.toPx())
                    drawCircle(cardColor, unit * .065f, node)
                    drawCircle(accent.copy(.38f), unit * .065f, node, style = Stroke(1.5.dp.toPx()))
                    drawCircle(accent.copy(.14f), unit * .028f, node)
                }
                // Thirteen bars use offsets −6…6 with 0.046·unit spacing; the sine is mapped to
                // 0..1, giving a height of 0.08–0.35 of unit and an alpha of 0.25–0.75; for
                // example, i=0 at breath 0 gives 0.215·unit and alpha 0.5.
                2 -> repeat(13) { i: Int ->
                    val x = c.x + (i - 6) * unit * .046f
                    val h = unit * (.08f + ((sin(i * .8 + breath * 1.2) + 1) / 2f * .27f).toFloat())
                    drawLine(accent.copy(alpha = .25f + ((sin(i * .8 + breath * 1.2) + 1) / 2f * .5f).toFloat()), Offset(x, c.y - h / 2), Offset(x, c.y + h / 2), unit * .024f, StrokeCap.Round)
                }
                // Seven centred ovals are rotated 26° apart about the centre, covering 0°–156°.
                3 -> repeat(7) { i: Int ->
                    withTransform({ rotate(i * 26f, c) }) {
                        drawOval(accent.copy(alpha = .24f), Offset(c.x - unit * (.42f + breath * .012f) / 2f, c.y - unit * (.7f + breath * .018f) / 2f), Size(unit * (.42f + breath * .012f), unit * (.7f + breath * .018f)), style = Stroke(1.15.dp.toPx()))
                    }
                }
                else -> repeat(3) { i: Int ->
                    val r = unit * (.27f + i * .045f + breath * .012f)
                    val path = Path()
                    // 97 points over 96 steps end back at angle 2π, on the start point; the wave
                    // adds ±10% with three lobes, and y is squashed to 92%.
                    repeat(97) { p ->
                        val a = Math.PI * 2 * p / 96
                        val wave = 1f + 0.1f * sin(a * 3 + i * .8 + breath * .2).toFloat()
                        val x = c.x + cos(a).toFloat() * r * wave
                        val y = c.y + sin(a).toFloat() * r * wave * .92f
                        if (p == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    path.close()
                    // Fill alpha rises per ring: 0.035, 0.047, 0.059.
                    drawPath(path, accent.copy(alpha = .035f + i * .012f))
                    drawPath(
                        path,
                        Brush.linearGradient(listOf(accent.copy(.65f), accent.copy(.12f), support.copy(.12f))),
                        style = Stroke((1.1f + i * .2f).dp.toPx()),
                    )
                }
            }
        }
        // The icon has no content description; kind 3 uses a larger, 39 dp DarkMode icon.
        if (kind != 2) Icon(
            if (kind == 3) Icons.Rounded.DarkMode else Icons.Rounded.MusicNote,
            null,
            tint = accent,
            modifier = Modifier.size(if (kind == 3) 39.dp else 32.dp),
        )
    }
}
