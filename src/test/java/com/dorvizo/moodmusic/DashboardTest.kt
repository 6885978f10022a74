/*
 * Runs MainActivity under Robolectric in Turkish, with Host set for Health Connect on and the
 * catalog off, and checks both what each screen shows and what lands in the named preference
 * files, LocalMusicStore and PersonalMusicLibrary. Most tests start through home(), which turns
 * the interface tour off before signing in anonymously; the tour test starts without it so the
 * tour shows. Activity results for the health permission request and the file picker are fed back
 * through Robolectric shadows. Several tests recreate the activity to check that a choice outlives
 * a restart.
 */
package com.dorvizo.moodmusic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.PersonalMusicLibrary
import com.dorvizo.moodmusic.host.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home screen and the screens it opens: onboarding, manual check-in, settings, data, atlas, tour. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "tr")
class DashboardTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Host wraps the Compose rule, so its setup with these options is in place before MainActivity
     * launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Host(healthConnect = true, catalog = false)).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Opens the named preference file in private mode, the same files whose stored values the
     * tests assert.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Waits for the text, then scrolls to it because it may be off-screen in a scrolling sheet,
     * and waits for idle so the next step sees the result of the click.
     */
    private fun tap(text: String) {
        compose.waitUntilShown(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun tapIcon(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    /** Anonymous user on the dashboard; the tour is switched off so its cards cover nothing. */
    private fun home() {
        // commit() writes synchronously, so the disabled tour flag is stored before the app reads
        // it at start.
        prefs("moodmusic_interface_tour").edit().putBoolean("enabled", false).commit()
        compose.startAnonymously()
        compose.waitUntilShown("Son ölçüm")
    }

    /**
     * Top edge in root coordinates; a smaller value means higher on the screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getBoundsInRoot().top

    /**
     * Walks every onboarding step, denies all health permissions, and checks that the choices are
     * saved and that onboarding does not come back after a restart.
     */
    @Test
    fun onboardingStoresTheChoicesAndOpensTheDashboard() {
        compose.click("Üyeliksiz devam et")
        compose.confirmLanguage()
        compose.waitUntilShown("1 / 6")
        compose.click("Devam")
        tap("Koyu mavi")
        compose.click("Devam")
        tap("Diğer saat ve bileklikler")
        // The step counter showed 1 / 6 at the start and now shows a total of 7 after the device
        // choice.
        compose.onNodeWithText("3 / 7").assertExists()
        compose.click("Devam")
        tap("İzin ver ve eşle")
        // The health permission request is captured as the next activity started for a result;
        // every requested name must be a health permission.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        val asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        assertTrue(asked.isNotEmpty() && asked.all { it.startsWith("android.permission.health.") })
        // The permission controller answers: every health permission denied.
        val denied = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { PackageManager.PERMISSION_DENIED })
        // Hands the denied result back to the activity as if the permission controller had
        // returned it.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, denied)
        compose.waitUntilShown("Bazı sağlık izinleri verilmedi", substring = true)
        repeat(3) { compose.click("Devam") }
        tap("YouTube Music")
        compose.click("MoodMusic'i aç")
        compose.waitUntilShown("Son ölçüm")

        // The provider stays HEALTH_CONNECT even though every permission was denied.
        assertEquals("HEALTH_CONNECT", prefs("moodmusic_onboarding").getString("measurement_provider", null))
        assertEquals("BLUE_DARK", prefs("moodmusic_appearance").getString("theme", null))
        assertEquals("YOUTUBE", prefs("moodmusic_playback").getString("destination", null))
        compose.activityRule.scenario.recreate()
        compose.waitUntilShown("Son ölçüm")
        compose.onNodeWithTag("onboarding").assertDoesNotExist()
    }

    @Test
    fun manualCheckInThroughTheRingIsShownAndStored() {
        home()
        compose.click("Son ölçüm")
        compose.onNodeWithText("Önce duygunu seç").assertExists()
        compose.onNodeWithContentDescription("Neşe").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Mutlu").performClick()
        compose.waitForIdle()
        // Top of a level is 1, its bottom 0.
        compose.onNodeWithContentDescription("Beden").performScrollTo().performTouchInput { click(percentOffset(.5f, .8f)) }
        compose.onNodeWithContentDescription("Enerji").performScrollTo().performTouchInput { click(percentOffset(.5f, .1f)) }
        compose.click("Ölçümü kaydet")

        compose.waitUntilShown("Son ölçüm")
        compose.onNodeWithText("Mutlu").assertExists()
        // The store is read with the key "anonymous", which is where an anonymous user's result
        // lands.
        val stored = LocalMusicStore(context, "anonymous").result()!!
        assertEquals(ManualEmotion.HAPPY, stored.reportedEmotion)
        // The Beden tap at 80% of its height gives 1 - 0.8 = 0.2; the 0.02 tolerance allows for
        // where the tap lands.
        assertEquals(0.2, stored.bodyLevel!!, 0.02)
        assertEquals(0.8, stored.arousalScore, 0.04)
    }

    /**
     * Each settings tap is checked at once against the stored preference, and the language is
     * switched to English and back by the title text.
     */
    @Test
    fun settingsChangeThemePlayerLanguageAndReplayTourAndIntroduction() {
        home()
        tapIcon("Ayarlar")
        tap("Koyu pembe")
        assertEquals("PINK_DARK", prefs("moodmusic_appearance").getString("theme", null))
        tap("YouTube Music")
        assertEquals("YOUTUBE", prefs("moodmusic_playback").getString("destination", null))
        tap("English")
        compose.waitUntilShown("MoodMusic Settings")
        tap("Türkçe")
        compose.waitUntilShown("MoodMusic Ayarları")

        tap("Arayüz rehberini yeniden aç")
        compose.waitUntilShown("Renklerin")
        compose.click("Atla")
        tap("Tanıtımı yeniden izle")
        compose.waitUntilShown("1 / 6")
        compose.click("Kapat")
        compose.waitUntilShown("Son ölçüm")
        compose.onNodeWithTag("onboarding").assertDoesNotExist()
    }

    @Test
    fun dataSheetImportsASpotifyExportAndClearsIt() {
        home()
        tapIcon("Verilerim")
        // The first of the Verimi iste buttons must open the Spotify privacy page in a browser.
        compose.onAllNodesWithText("Verimi iste")[0].performScrollTo().performClick()
        assertEquals("https://www.spotify.com/account/privacy/", shadowOf(compose.activity.application).nextStartedActivity.dataString)

        // Three plays for two titles: Song A twice and Song B once, with different play times.
        val export = File(context.cacheDir, "Streaming_History_Audio_2024.json").apply {
            writeText(
                """[{"master_metadata_track_name":"Song A","master_metadata_album_artist_name":"Artist A","ms_played":200000},
                   {"master_metadata_track_name":"Song B","master_metadata_album_artist_name":"Artist B","ms_played":100000},
                   {"master_metadata_track_name":"Song A","master_metadata_album_artist_name":"Artist A","ms_played":50000}]"""
            )
        }
        compose.onNodeWithContentDescription("Spotify geçmişi yükle").performScrollTo().performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Hands the file URI back as the picker's result.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(export)))
        compose.waitUntilShown("2 farklı şarkı · bu cihazdaki hesabına özel")
        val library = PersonalMusicLibrary(context, "anonymous")
        // Plays count entries per title, not played time: Song A has 200000 and 50000 ms but
        // counts as 2, Song B as 1.
        assertEquals(mapOf("Song A" to 2L, "Song B" to 1L), library.tracks().associate { it.title to it.plays })

        tap("Cihazdaki geçmişi temizle")
        compose.waitUntilShown("0 farklı şarkı · bu cihazdaki hesabına özel")
        assertTrue(library.tracks().isEmpty())
        // System back must close the data sheet and return to the dashboard.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntilShown("Son ölçüm")
    }

    @Test
    fun atlasListsSavedResultsNewestFirst() {
        home()
        listOf("Sakin", "Üzgün").forEach { emotion ->
            compose.click("Son ölçüm")
            compose.click("Liste görünümü")
            tap(emotion)
            compose.click("Ölçümü kaydet")
            compose.waitUntilShown("Son ölçüm")
        }
        tapIcon("Ayarlar")
        tap("Veri Atlası")
        compose.waitUntilShown("Sakin")
        // One Güven label per saved result, so exactly two results are listed.
        compose.onAllNodesWithText("Güven").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        // Üzgün was saved last and must sit higher, that is with a smaller top, than Sakin.
        assertTrue(top("Üzgün") < top("Sakin"))
        tapIcon("Kapat")
        compose.waitUntilShown("MoodMusic Ayarları")
    }

    /** The step card sits right above or below its target's real bounds. */
    private fun assertCardBeside(target: String) {
        val control = compose.onNodeWithTag("tour-target-home-$target").getBoundsInRoot()
        val card = compose.onNodeWithTag("tour-card").getBoundsInRoot()
        val gap = if (card.top >= control.bottom) card.top - control.bottom else control.top - card.bottom
        assertTrue("card $card, $target $control", gap >= 0.dp && gap <= 24.dp)
    }

    @Test
    fun homeTourStepsOverTheRealControls() {
        compose.startAnonymously()
        compose.waitUntilShown("Sana göre ayarla")
        // The counter shows the first of 5 steps.
        compose.onNodeWithText("1 / 5").assertExists()
        assertCardBeside("settings")
        compose.click("Devam")
        compose.waitUntilShown("Müzik zevkini ekle")
        assertCardBeside("data")
        compose.click("Geri")
        compose.waitUntilShown("Sana göre ayarla")
        repeat(2) { compose.click("Devam") }
        compose.waitUntilShown("Müziğin yönünü seç")
        assertCardBeside("direction")
        compose.click("Atla")
        compose.onNodeWithTag("tour-card").assertDoesNotExist()
        compose.activityRule.scenario.recreate()
        compose.waitUntilShown("Son ölçüm")
        compose.onNodeWithTag("tour-card").assertDoesNotExist()
    }
}
