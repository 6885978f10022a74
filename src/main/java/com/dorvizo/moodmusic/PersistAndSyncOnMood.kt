/*
 * Runs the cloud upload for a mood result and, if it throws, replaces the status with a fixed
 * message; success leaves the status untouched.
 */
package com.dorvizo.moodmusic

import androidx.compose.runtime.MutableState
import com.dorvizo.moodmusic.cloud.CloudHealthSync
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.UniversalMeasurement

internal suspend fun persistAndSyncOnMood(
    sync: CloudHealthSync, measurement: UniversalMeasurement,
    result: MoodResult, status: MutableState<String?>
) {
    runCatching { sync.persistAndSync(measurement, result) }
        .onFailure { status.value = "Ölçüm cihazda kaldı; bulut daha sonra denenecek." }
}
