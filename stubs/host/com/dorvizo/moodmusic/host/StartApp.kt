// The README's start command: starts MainActivity under Robolectric with the host set up and writes
// a PNG of its first screen to target/moodmusic-start.png. A launcher, not a test of behaviour.
package com.dorvizo.moodmusic.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Host(healthConnect = true)).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        val file = File("target/moodmusic-start.png")
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MoodMusic is running; its first screen is in ${file.absolutePath}")
    }
}
