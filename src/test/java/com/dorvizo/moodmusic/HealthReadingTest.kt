/*
 * UI tests run through MainActivity in the Turkish locale, checking how health signals are read,
 * stored and explained. The Host rule wraps the compose rule. A test may install the Health
 * Connect service and seed records. `openHealthSettings` goes through onboarding with a Health
 * Connect device and opens Settings. Permissions are either answered in place of the system dialog
 * or granted directly. `read` then taps the read action and waits for a status text. Outcomes are
 * read back from the local store for the "anonymous" user. The last test sends watch messages
 * straight to the listener service, then checks the inbox and which source the stored explanation
 * names.
 */
package com.dorvizo.moodmusic

import android.content.pm.PackageManager
import android.os.Process
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorvizo.moodmusic.core.ArousalBand
import com.dorvizo.moodmusic.data.HealthConnectProvider
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.WearMeasurementInbox
import com.dorvizo.moodmusic.data.WearMeasurementListenerService
import com.dorvizo.moodmusic.host.HealthConnectService
import com.dorvizo.moodmusic.host.Host
import com.google.android.gms.wearable.MessageEvent
import java.time.Instant
import java.time.ZoneOffset.UTC
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "tr")
class HealthReadingTest {
    private val host = Host()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Outer-to-inner order makes the host's setup run before the activity launches and its
     * teardown run after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Lazy, so `host.context` is first touched inside a test, after the rule chain has set things
     * up.
     */
    private val permissions by lazy { HealthConnectProvider(host.context).requiredPermissions }
    /**
     * A getter, so every access reloads the stored result and sees the latest read. It is null
     * while nothing has been saved, which the failing paths assert.
     */
    private val stored get() = LocalMusicStore(host.context, "anonymous").result()

    /** Anonymous start, a Health Connect device on the onboarding's device page, then Settings. */
    private fun openHealthSettings() {
        compose.click("Üyeliksiz devam et")
        compose.confirmLanguage()
        repeat(2) { compose.click("Devam") }
        // The device page shows up later than the earlier pages, so the test waits for the option
        // text before scrolling to it.
        compose.waitUntilShown("Diğer saat ve bileklikler")
        tap("Diğer saat ve bileklikler")
        // Four more pages lead to the final open button. Settings is then reached through its
        // content description.
        repeat(4) { compose.click("Devam") }
        compose.click("MoodMusic'i aç")
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        // Scrolling first lets a tap reach settings rows that start below the visible area.
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun read(status: String) {
        tap("Sağlık verilerini oku")
        compose.waitUntilShown(status)
    }

    /**
     * Grants to this app's own package for the current user. This lets a test skip the permission
     * dialog altogether.
     */
    private fun grant(permission: String) =
        host.context.packageManager.grantRuntimePermission(host.context.packageName, permission, Process.myUserHandle())

    /** Heart rate five minutes ago, resting rate 60, six hours of sleep ended two hours ago, 5,000 steps. */
    private fun seed(heartRate: Long) = runBlocking {
        // All record times are offsets from one `now`. The heart-rate sample at −300 s falls
        // inside its record's −600 s to −60 s window.
        val now = Instant.now()
        HealthConnectClient.getOrCreate(host.context).insertRecords(
            listOf(
                HeartRateRecord(now.minusSeconds(600), UTC, now.minusSeconds(60), UTC,
                    listOf(HeartRateRecord.Sample(now.minusSeconds(300), heartRate)), Metadata.manualEntry()),
                RestingHeartRateRecord(now.minusSeconds(3_600), UTC, 60, Metadata.manualEntry()),
                SleepSessionRecord(startTime = now.minusSeconds(8 * 3_600), startZoneOffset = UTC,
                    endTime = now.minusSeconds(2 * 3_600), endZoneOffset = UTC, metadata = Metadata.manualEntry()),
                StepsRecord(now.minusSeconds(120), UTC, now.minusSeconds(60), UTC, 5_000, Metadata.manualEntry()),
            )
        )
    }

    private fun watch(path: String, schemaVersion: Int, measuredAt: Instant) {
        // The heart rates are fixed at 98 and 102, an average of 100. Only the schema version and
        // the measurement time vary per call.
        val payload = """{"schemaVersion":$schemaVersion,"measuredAtEpochMillis":${measuredAt.toEpochMilli()},"heartRates":[98,102]}"""
        val event = object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = path
            override fun getData() = payload.toByteArray()
            override fun getSourceNodeId() = "watch"
        }
        // A fresh service is built and created on every call, and the event goes straight to
        // `onMessageReceived`, not through Wearable delivery.
        Robolectric.buildService(WearMeasurementListenerService::class.java).create().get().onMessageReceived(event)
    }

    /** Answers the permission request the app made, as the system dialog would. */
    private fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(compose.activity).lastRequestedPermission
        // Asserts that the app asked for exactly the provider's required permission set before
        // answering it.
        assertEquals(permissions, request.requestedPermissions.toSet())
        // Grants happen before the result callback, so any permission check the app runs on that
        // result already sees them.
        if (granted) request.requestedPermissions.forEach(::grant)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Builds one result per requested permission, all set to the same grant or deny value.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        compose.waitForIdle()
    }

    @Test
    fun withoutHealthConnectReadingAndConnectingSayItIsUnavailable() {
        openHealthSettings()
        read("Health Connect bu cihazda kullanılamıyor.")
        tap("Sağlık izinlerini düzenle")
        compose.waitUntilShown("Health Connect bu cihazda kullanılamıyor; saatsiz mod hazır.")
        // With the service not installed, no permission request is ever made and nothing is
        // stored.
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
        assertNull(stored)
    }

    @Test
    fun deniedPermissionsReadNothing() {
        // The service is installed before `seed`, since `seed` writes through the Health Connect
        // client.
        HealthConnectService.install()
        seed(heartRate = 90)
        openHealthSettings()
        tap("Sağlık izinlerini düzenle")
        answerPermissionRequest(granted = false)
        compose.waitUntilShown("Bazı sağlık izinleri verilmedi; bulunan sinyallerle veya manuel modla devam edebilirsin.")
        // After a denial, reading still produces a status but stores no result.
        read("Sağlık verisi izni verilmedi. Manuel ölçümle devam edebilirsin.")
        assertNull(stored)
    }

    @Test
    fun connectingThenReadingStoresAHealthConnectResult() {
        HealthConnectService.install()
        seed(heartRate = 90)
        openHealthSettings()
        tap("Sağlık izinlerini düzenle")
        answerPermissionRequest(granted = true)
        compose.waitUntilShown("Health Connect bağlandı. Ölçümü başlatabilirsin.")
        // Recent and resting heart rate, sleep and activity.
        read("4 kullanılabilir sinyal işlendi. Üyeliksiz kullanımda sonuç buluta kaydedilmedi.")
        val result = stored!!
        // Six hours of sleep and 5,000 steps from `seed` are expected to give 0.5 for both body
        // contexts.
        assertEquals(mapOf("sleepRest" to 0.5, "accumulatedLoad" to 0.5), result.bodyContexts)
        assertEquals("Yakın nabız Health Connect’ten okundu", result.explanation.first())
        // A heart rate of 90 against the resting 60 is expected to band as HIGH arousal.
        assertEquals(ArousalBand.HIGH, result.arousal)
    }

    @Test
    fun aFreshWatchMessageIsReadAsWearOsAndAStaleOneFallsBackToHealthConnect() {
        HealthConnectService.install()
        seed(heartRate = 62)
        // Permissions are granted directly, so the read needs no dialog answer.
        permissions.forEach(::grant)
        val inbox = WearMeasurementInbox(host.context)
        // A message on a different path is sent first, then a schema-2 message. The null
        // `latest()` shows the inbox kept neither. Only the schema-1 message on the inbox path is
        // accepted.
        watch("/moodmusic/other", 1, Instant.now())
        watch(WearMeasurementInbox.MESSAGE_PATH, 2, Instant.now())
        assertNull(inbox.latest())
        watch(WearMeasurementInbox.MESSAGE_PATH, 1, Instant.now())
        assertEquals(listOf(98.0, 102.0), inbox.latest()!!.heartRates)

        openHealthSettings()
        read("4 kullanılabilir sinyal işlendi. Üyeliksiz kullanımda sonuç buluta kaydedilmedi.")
        // The live average 100 against resting 60 is high arousal; Health Connect's 62 would not be.
        assertEquals("Canlı nabız eşleşmiş Wear OS saatinden alındı", stored!!.explanation.first())
        assertEquals(ArousalBand.HIGH, stored!!.arousal)

        // A schema-1 message measured 601 seconds ago, which the test expects to be treated as
        // stale.
        watch(WearMeasurementInbox.MESSAGE_PATH, 1, Instant.now().minusSeconds(601))
        tap("Sağlık verilerini oku")
        // The new read stores its result asynchronously, so the test polls until the explanation
        // names Health Connect again. The seeded 62 then bands as BALANCED.
        compose.waitUntil(10_000) { stored!!.explanation.first() == "Yakın nabız Health Connect’ten okundu" }
        assertEquals(ArousalBand.BALANCED, stored!!.arousal)
    }
}
