package com.dorvizo.moodmusic

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheSignInScreen() {
        compose.onNodeWithText("MoodMusic").assertExists()
        compose.onNodeWithText("Google ile bağlan").assertExists()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        compose.onNodeWithText("Üyeliksiz devam et").assertExists()
    }
}
