package com.dorvizo.moodmusic

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/** Steps a user takes through the root screen's gates; every test class on MainActivity shares them. */
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

fun AppRule.click(text: String, substring: Boolean = false) {
    waitUntilShown(text, substring)
    onNodeWithText(text, substring).performClick()
    waitForIdle()
}

fun AppRule.waitUntilShown(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Turkish is confirmed on the language screen. */
fun AppRule.confirmLanguage() = click("Devam et")

/** Goes through the six onboarding pages of the manual provider to the dashboard. */
fun AppRule.completeOnboarding() {
    repeat(5) { click("Devam") }
    click("MoodMusic'i aç")
}

fun AppRule.startAnonymously() {
    click("Üyeliksiz devam et")
    confirmLanguage()
    completeOnboarding()
}

/** Signs in with the Google account chooser's account and confirms Turkish; the cloud consent follows. */
fun AppRule.signIn() {
    click("Google ile bağlan")
    confirmLanguage()
}
