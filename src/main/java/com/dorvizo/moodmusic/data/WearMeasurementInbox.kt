/*
 * Holds the most recent heart-rate message from a watch in SharedPreferences. The listener service
 * writes the raw JSON payload through save(), replacing any earlier payload, and latest() parses
 * it on demand.
 */
package com.dorvizo.moodmusic.data

import android.content.Context
import java.time.Instant
import org.json.JSONObject

class WearMeasurementInbox(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun latest(): WearHeartMeasurement? {
        val payload = preferences.getString(KEY_PAYLOAD, null) ?: return null
        return runCatching {
            val json = JSONObject(payload)
            val array = json.getJSONArray("heartRates")
            WearHeartMeasurement(
                measuredAt = Instant.ofEpochMilli(json.getLong("measuredAtEpochMillis")),
                heartRates = List(array.length()) { array.getDouble(it) }
                    .filter { it in 25.0..240.0 }
            )
        }.getOrNull()?.takeIf { it.heartRates.isNotEmpty() }
    }

    internal fun save(payload: String) {
        // apply writes asynchronously, so a read right after it may still see the old payload.
        preferences.edit().putString(KEY_PAYLOAD, payload).apply()
    }

    companion object {
        const val MESSAGE_PATH = "/moodmusic/measurement/v1"
        private const val PREFERENCES = "moodmusic_wear_inbox"
        private const val KEY_PAYLOAD = "latest_measurement"
    }
}
