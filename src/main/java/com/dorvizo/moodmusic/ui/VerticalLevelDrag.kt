/*
 * Reports a 0-to-1 level from one pointer's vertical position, on first press and each later
 * event, until that pointer lifts or vanishes.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.verticalLevelDrag(
    currentChange: State<(Float) -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    // Top edge maps to 1, bottom edge to 0.
    currentChange.value((1f - down.position.y / size.height).coerceIn(0f, 1f))
    do {
        val event = awaitPointerEvent()
        // If the event lacks the first pointer's id, the drag ends without reporting.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        currentChange.value((1f - change.position.y / size.height).coerceIn(0f, 1f))
        change.consume()
    } while (change.pressed)
}
