/*
 * Reads the latest wearable sample, asks the health provider for a full measurement built on it,
 * scores it with the mood engine, and publishes the result to Compose state and the local store.
 * Cloud upload only happens when sync is non-null. It is launched in the given scope, so this
 * function returns without waiting for it.
 */
package com.dorvizo.moodmusic

import androidx.compose.runtime.MutableState
import com.dorvizo.moodmusic.cloud.CloudHealthSync
import com.dorvizo.moodmusic.core.AdaptiveMoodEngine
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.data.HealthConnectProvider
import com.dorvizo.moodmusic.data.LocalMusicStore
import com.dorvizo.moodmusic.data.WearMeasurementInbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun measureAndSaveMood(
    wearInbox: WearMeasurementInbox,
    provider: HealthConnectProvider,
    store: LocalMusicStore,
    sync: CloudHealthSync?,
    scope: CoroutineScope,
    resultState: MutableState<MoodResult?>,
    statusState: MutableState<String?>,
) {
    // When the inbox is empty, both heart rates and timestamp reach the provider as null.
    val liveMeasurement = wearInbox.latest()
    // Only the provider read is guarded; exceptions from evaluate or saveResult propagate to the
    // caller.
    runCatching { provider.readCurrentMeasurement(liveMeasurement?.heartRates, liveMeasurement?.measuredAt) }
        .onSuccess { measurement ->
            val result = AdaptiveMoodEngine.evaluate(measurement)
            resultState.value = result
            store.saveResult(result)
            if (sync == null) {
                statusState.value = "${measurement.capabilities.size} kullanılabilir sinyal işlendi. Üyeliksiz kullanımda sonuç buluta kaydedilmedi."
            } else {
                statusState.value = "${measurement.capabilities.size} kullanılabilir sinyal işlendi."
                // A later upload failure overwrites this success status.
                scope.launch {
                    persistAndSyncOnMood(sync, measurement, result, statusState)
                }
            }
        }.onFailure {
            // On failure resultState keeps its previous value, and the status may become null.
            statusState.value = it.message
        }
}
