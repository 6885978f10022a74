/*
 * Drives MainActivity under Robolectric in Turkish through sign-in, cloud consent, sign-out, a
 * manual check-in and account deletion, then checks the Firebase Auth user, the Firestore
 * documents under users/<uid> and the on-device stores. Each test runs inside a rule chain in
 * which Host wraps the Compose rule. The helper getters re-read Firestore, the account subject and
 * the current user on each access, so a check made after sign-out or deletion sees the new state.
 * signInAndAccept and openSettingsRow hold the steps that several tests repeat in the same order.
 */
package com.dorvizo.moodmusic

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.cloud.CloudHealthSync
import com.dorvizo.moodmusic.cloud.SelectionAuditUpload
import com.dorvizo.moodmusic.core.AdaptiveMoodEngine
import com.dorvizo.moodmusic.core.ExposureHistory
import com.dorvizo.moodmusic.core.ManualCheckIn
import com.dorvizo.moodmusic.core.ManualEmotion
import com.dorvizo.moodmusic.core.MusicAnalysis
import com.dorvizo.moodmusic.core.MusicGoal
import com.dorvizo.moodmusic.core.MusicSelection
import com.dorvizo.moodmusic.data.LibraryImportResult
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.PersonalListening
import com.dorvizo.moodmusic.data.PersonalMusicLibrary
import com.dorvizo.moodmusic.host.GoogleAccountChooser
import com.dorvizo.moodmusic.host.Host
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "tr")
class AccountTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes Host the outer rule, so Host's setup runs before MainActivity launches and
     * its teardown runs after the activity is closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Host()).around(compose)

    /**
     * The getters below are evaluated on every access rather than once, so currentUser reads null
     * right after a sign-out or deletion.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val uid get() = GoogleAccountChooser.subject()
    private val currentUser get() = FirebaseAuth.getInstance().currentUser
    /**
     * The deletion test writes one document into each of these subcollections and expects each of
     * them to be empty at the end, so a name added here joins that check.
     */
    private val userCollections = listOf("measurements", "momentContext", "feedback", "diagnostics", "usage", "library", "catalogSubmissions")

    /**
     * Snapshot of the user's own document, users/<uid>, which holds fields such as provider and
     * totalOpens.
     */
    private fun userDocument() = db.collection("users").document(uid).get().result
    /**
     * Documents of one subcollection under the current user's path, for example
     * users/<uid>/measurements.
     */
    private fun documents(collection: String) = db.collection("users/$uid/$collection").get().result.documents
    /**
     * A calm manual check-in, used as a measurement taken before consent and as the result saved
     * locally before deletion.
     */
    private fun calmCheckIn() = AdaptiveMoodEngine.fromManual(ManualCheckIn(ManualEmotion.CALM.moodPoint(), 0.3, emptyList(), 0.4, ManualEmotion.CALM))

    /**
     * Order matters: the consent prompt only appears after sign-in, and onboarding comes after
     * consent.
     */
    private fun signInAndAccept() {
        compose.signIn()
        compose.click(AppStrings.cloudConsentConfirm)
        compose.completeOnboarding()
    }

    /**
     * Opens settings by its icon, then scrolls because the row can sit below the visible part of
     * the sheet; waitForIdle lets the screen the row opens settle.
     */
    private fun openSettingsRow(text: String) {
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * After recreating the activity, the anonymous choice must still hold: the dashboard shows,
     * the sign-in button is gone and no Firebase user exists.
     */
    @Test
    fun continuingWithoutAnAccountIsKeptAcrossARestart() {
        compose.startAnonymously()
        compose.activityRule.scenario.recreate()
        compose.waitUntilShown("Son ölçüm")
        compose.onNodeWithText("Google ile bağlan").assertDoesNotExist()
        assertNull(currentUser)
    }

    /**
     * The first attempt runs with the chooser cancelled and must show an error without a user;
     * clearing the flag lets the second attempt reach the language screen with the expected uid
     * and email.
     */
    @Test
    fun aCancelledChooserStaysSignedOutAndSignInLeadsToTheLanguageScreen() {
        GoogleAccountChooser.cancelled = true
        compose.click("Google ile bağlan")
        compose.waitUntilShown("Google ile giriş tamamlanamadı.")
        assertNull(currentUser)

        GoogleAccountChooser.cancelled = false
        compose.click("Google ile bağlan")
        compose.waitUntilShown("Dilini seç")
        assertEquals(uid, currentUser?.uid)
        assertEquals(GoogleAccountChooser.DEFAULT_EMAIL, currentUser?.email)
    }

    /**
     * A measurement persisted before consent must stay local; accepting consent must then upload
     * it and write the account fields.
     */
    @Test
    fun acceptingConsentStoresItRecordsTheOpenAndUploadsWhatWasMeasuredBefore() {
        compose.signIn()
        compose.waitUntilShown(AppStrings.cloudConsentConfirm)
        val sync = CloudHealthSync(compose.activity, currentUser!!)
        val measurement = calmCheckIn()
        runBlocking { sync.persistAndSync(measurement, AdaptiveMoodEngine.evaluate(measurement)) }
        assertTrue(documents("measurements").isEmpty())
        // A missing totalOpens counts as 0, so on a first open the check below expects 1.
        val opens = userDocument().getLong("totalOpens") ?: 0

        compose.click(AppStrings.cloudConsentConfirm)
        // The upload finishes after the click returns, so this polls for up to 10 seconds instead
        // of checking at once.
        compose.waitUntil(10_000) { documents("measurements").isNotEmpty() }
        assertTrue(sync.requiredCloudStorageAccepted)
        with(userDocument()) {
            assertEquals("google.com", getString("provider"))
            assertEquals(opens + 1, getLong("totalOpens"))
            assertEquals("2026-08-30.v1", getString("requiredCloudStorageTermsVersion"))
        }
        compose.completeOnboarding()
        compose.waitUntilShown("Mod geçmişi hesabına özel eşitlendi.")
        // single() fails on zero or several documents, so finishing onboarding must not upload the
        // same measurement a second time, and the stored id must be the measurement's own.
        assertEquals(measurement.id, documents("measurements").single().id)
    }

    /**
     * Signing out must drop the user and clear the credential state; a later sign-in whose consent
     * is cancelled must also end on the sign-in screen without a user.
     */
    @Test
    fun signOutAndCancelledConsentReturnToTheSignInScreen() {
        signInAndAccept()
        openSettingsRow("Çıkış yap")
        compose.waitUntilShown("Google ile bağlan")
        assertNull(currentUser)
        compose.waitUntil { GoogleAccountChooser.credentialStateCleared }

        // A different account email for the second sign-in.
        GoogleAccountChooser.accountEmail = "ayse@example.com"
        compose.click("Google ile bağlan")
        compose.click(AppStrings.cancel)
        compose.waitUntilShown("Google ile bağlan")
        assertNull(currentUser)
    }

    @Test
    fun aManualCheckInWhileAcceptedLandsInTheAccountsMeasurements() {
        signInAndAccept()
        compose.click("Atla") // the interface tour's card covers the measurement card
        compose.click("Henüz ölçüm yok", substring = true)
        // The semantics actions are invoked directly instead of touch gestures, so the level
        // values are exactly 0.25 and 0.75, which the checks at the end expect within 1e-9.
        compose.onNodeWithContentDescription("Neşe").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Mutlu").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Beden").performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        compose.onNodeWithContentDescription("Enerji").performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        compose.click("Ölçümü kaydet")
        compose.waitUntilShown("Manuel ölçüm hesaba özel", substring = true)

        val stored = documents("measurements").single()
        val local = LocalMusicStore(compose.activity, uid).result()!!
        // measuredAt is stored as a Firestore date matching the local result to the millisecond,
        // and no separate epoch-millis field is written.
        assertEquals(local.measuredAt.toEpochMilli(), stored.getDate("measuredAt")?.time)
        assertNull(stored.get("measuredAtEpochMillis"))
        // The Mutlu choice is stored under the id "happy".
        assertEquals("happy", stored.getString("reportedEmotion"))
        assertEquals(0.25, stored.getDouble("prediction.bodyLevel")!!, 1e-9)
        assertEquals(0.75, stored.getDouble("rawContext.manualEnergy")!!, 1e-9)
    }

    /**
     * Two phases: a failing cloud write must leave the account, the cloud data and the local data
     * untouched, and a retry without the failure must remove all of them.
     */
    @Test
    fun deletingTheAccountRemovesCloudAuthAndLocalDataAndAFailedCloudStepKeepsThem() {
        signInAndAccept()
        val user = currentUser!!
        // One document in each user subcollection, plus one under another user that deletion must
        // not reach.
        userCollections.forEach { db.collection("users/$uid/$it").document("d").set(mapOf("v" to 1)) }
        db.collection("users/someone-else/measurements").document("d").set(mapOf("v" to 1))
        val result = AdaptiveMoodEngine.evaluate(calmCheckIn())
        // Local result, imported library and queued audit each hold one entry, so the checks after
        // each phase can see whether they were cleared.
        val local = LocalMusicStore(compose.activity, uid).apply { saveResult(result) }
        val library = PersonalMusicLibrary(compose.activity, uid).apply { save(LibraryImportResult("spotify", listOf(PersonalListening("Şarkı", "Sanatçı", 3)))) }
        val audits = SelectionAuditUpload(compose.activity, uid)
        audits.enqueue(result, MusicSelection(MusicGoal.REGULATE, MusicAnalysis.AUDIO_LYRICS), emptyList(), emptyList(), ExposureHistory(), false)

        // Makes Firestore writes fail with this message, which the screen is expected to show.
        FirebaseFirestore.writeFailure = Exception("Bulut silme reddedildi")
        openSettingsRow("Hesabı ve verileri sil")
        compose.click("Kalıcı olarak sil")
        compose.waitUntilShown("Bulut silme reddedildi")
        assertNotNull(currentUser)
        assertTrue(userDocument().exists() && userCollections.all { documents(it).size == 1 })
        assertTrue(local.result() != null && library.tracks().size == 1 && audits.pendingCount() == 1)

        // With the failure cleared, the same confirm button runs the whole deletion again.
        FirebaseFirestore.writeFailure = null
        compose.click("Kalıcı olarak sil")
        compose.waitUntilShown("Google ile bağlan")
        assertFalse(userDocument().exists())
        assertTrue(userCollections.all { documents(it).isEmpty() })
        // The other user's measurement is still there, so deletion touched only this user's path.
        assertEquals(1, db.collection("users/someone-else/measurements").get().result.documents.size)
        assertNull(currentUser)
        // The old user object can no longer get an ID token.
        assertFalse(user.getIdToken(false).isSuccessful)
        assertTrue(local.result() == null && local.history().isEmpty() && library.tracks().isEmpty() && audits.pendingCount() == 0)
    }
}
