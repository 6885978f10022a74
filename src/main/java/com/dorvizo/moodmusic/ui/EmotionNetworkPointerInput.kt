/*
 * Turns pointer gestures into choices on a circular emotion network by reading and writing shared
 * Compose state: the open family index, the ring's start angle and the hovered node. Each gesture
 * hit-tests the first touch against the ring currently shown. It then either handles a tap or
 * long-press on a family, or tracks a drag across the open family's emotions. The hovered index is
 * reset to -1 whenever tracking stops.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.core.emotionFamilies
import kotlin.math.PI

/**
 * Tap a family to open it, or long-press it and drag to an emotion; inside an open family,
 * drag and release over an emotion to pick it. Tapping near the center closes the family.
 */
internal class EmotionNetworkPointerInput(
    private val center: Offset,
    private val radius: Float,
    private val familyIndex: MutableIntState,
    private val startAngle: MutableDoubleState,
    private val nodePx: Float,
    private val select: State<(ManualEmotion) -> Unit>,
    private val hovering: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            // When familyIndex is out of range, for example -1, getOrNull yields null and the hit
            // test runs over the families themselves instead of one family's emotions.
            val family = emotionFamilies.getOrNull(familyIndex.intValue)?.emotions ?: emotionFamilies
            // With no family open, the family ring starts at the top (-90 degrees).
            val currentAngle = if (familyIndex.intValue < 0) -PI / 2 else startAngle.doubleValue
            val index = nearest(
                center = center,
                radius = radius,
                nodePx = nodePx,
                touch = down.position,
                count = family.size,
                startAngle = currentAngle,
            )
            // A negative index from nearest counts as a miss. Only misses closer than 45% of the
            // radius close the family, so with radius 200 a touch 80 px from the center closes it
            // and one at 120 px does nothing.
            if (index < 0) {
                val distance = (down.position - center).getDistance()
                if (distance < radius * 0.45f) familyIndex.intValue = -1
                return@awaitEachGesture
            }
            if (familyIndex.intValue >= 0) {
                hovering.intValue = index
            } else {
                // With no family open, the down alone decides nothing. A null result means the
                // pointer went up or was consumed before the long-press timeout.
                val longPress = awaitLongPressOrCancellation(down.id)
                if (longPress == null) {
                    // Only an unconsumed lift of the same pointer counts as a tap, and that tap
                    // opens the family without any drag.
                    val released = currentEvent.changes.any { it.id == down.id && !it.pressed && !it.isConsumed }
                    if (released) {
                        openFamily(select, familyIndex, hovering, startAngle, index)
                    }
                    return@awaitEachGesture
                }
                openFamily(select, familyIndex, hovering, startAngle, index)
                // openFamily may leave familyIndex negative, in which case there is nothing to
                // drag through.
                if (familyIndex.intValue < 0) return@awaitEachGesture
                hovering.intValue = 0
            }

            // The finally block clears the hover even when the gesture coroutine is cancelled or
            // breaks out early.
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    val anotherTouched = event.changes.any { it.id != down.id && it.pressed }
                    // A second pressed finger, or another handler consuming this change, aborts
                    // the drag without calling finish.
                    if (anotherTouched || change.isConsumed) break
                    val current = emotionFamilies.getOrNull(familyIndex.intValue)?.emotions ?: break
                    // The live startAngle is read on every event, since openFamily may have
                    // changed it after the gesture began.
                    hovering.intValue = nearest(center, radius, nodePx, change.position, current.size, startAngle.doubleValue)
                    change.consume()
                    if (!change.pressed) {
                        // The emotion passed to finish is whatever nearest returned at the release
                        // position, which may be negative if the finger lifted between nodes.
                        finish(familyIndex, select, hovering, hovering.intValue)
                        break
                    }
                }
            } finally {
                hovering.intValue = -1
            }
        }
    }
}
