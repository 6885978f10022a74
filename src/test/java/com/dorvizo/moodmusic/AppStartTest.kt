/*
 * Launches MainActivity in Turkish with a default Host rule and checks the first screen's texts,
 * then that choosing English on the language screen switches the shown strings to English before
 * and after confirming.
 */
package com.dorvizo.moodmusic

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.host.Host
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "tr")
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Host()).around(compose)

    @Test
    fun startShowsTheSignInScreen() {
        compose.onNodeWithText("MoodMusic").assertExists()
        compose.onNodeWithText("Google ile bağlan").assertExists()
        compose.onNodeWithText("Üyeliksiz devam et").assertExists()
    }

    /**
     * Choosing English changes the language screen's own title at once, before the choice is
     * confirmed.
     */
    @Test
    fun englishChosenOnTheLanguageScreenShowsItsResources() {
        compose.click("Üyeliksiz devam et")
        compose.onNodeWithText("Dilini seç").assertExists()
        compose.click("English")
        compose.onNodeWithText("Choose your language").assertExists()
        compose.confirmLanguage()
        compose.onNodeWithText("LISTEN TO YOURSELF").assertExists()
    }
}
