/*
 * Drives the emotion ring composable on its own and records whatever its selection callback passes
 * into `picked`. One test taps a family and then a choice inside it. The other holds the family
 * past the long-press timeout, waits for the opened family to lay out, then slides to the inner
 * choice and releases, all in one gesture.
 */
package com.dorvizo.moodmusic

import androidx.compose.ui.test.center
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.ui.EmotionNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The emotion ring's own gesture: a tap opens a family, long-press and slide picks in one gesture. */
@RunWith(AndroidJUnit4::class)
class EmotionRingTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Starts null in every test instance, so `assertNull` after the first tap proves that opening
     * a family does not select anything.
     */
    private var picked: ManualEmotion? = null

    private fun centerOf(label: String) =
        compose.onNodeWithContentDescription(label).fetchSemanticsNode().boundsInRoot.center

    @Test
    fun tapOpensAFamilyAndATapInsidePicks() {
        compose.setContent { EmotionNetwork(null) { picked = it } }
        compose.onNodeWithContentDescription("Neşe").performTouchInput { click(center) }
        assertNull(picked)
        compose.onNodeWithContentDescription(ManualEmotion.HAPPY.title).performTouchInput { click(center) }
        assertEquals(ManualEmotion.HAPPY, picked)
    }

    @Test
    fun longPressOnAFamilyThenSlideAndReleasePicksInOneGesture() {
        compose.setContent { EmotionNetwork(null) { picked = it } }
        val family = centerOf("Huzur")
        compose.onRoot().performTouchInput {
            down(family)
            // Waiting 100 ms past the long-press timeout and then moving one pixel, without
            // lifting, keeps the same pointer down while the ring reacts to the long press.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveBy(androidx.compose.ui.geometry.Offset(1f, 0f))
        }
        // The inner choice only has bounds after the opened family has composed, so `centerOf` for
        // it has to come after this idle wait.
        compose.waitForIdle()
        val target = centerOf(ManualEmotion.PEACEFUL.title)
        compose.onRoot().performTouchInput {
            moveTo(target)
            up()
        }
        assertEquals(ManualEmotion.PEACEFUL, picked)
    }
}
