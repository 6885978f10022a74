/*
 * Uploads a saved measurement and its result to the cloud, swallowing any exception and reporting
 * it only through a fixed status message.
 */
package com.dorvizo.moodmusic

import androidx.compose.runtime.MutableState
import com.dorvizo.moodmusic.cloud.CloudHealthSync
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.UniversalMeasurement

internal suspend fun persistAndSyncOnSave(
    sync: CloudHealthSync, measurement: UniversalMeasurement,
    result: MoodResult, status: MutableState<String?>
) {
    runCatching { sync.persistAndSync(measurement, result) }
        .onFailure { status.value = "Ölçüm cihazda kaldı; bulut daha sonra denenecek." }
}
