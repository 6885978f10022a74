/*
 * Receives watch messages and keeps only those on the measurement path whose payload parses as
 * JSON with schemaVersion 1 and a non-empty heartRates array. Those are stored as raw text, and
 * every other message is dropped silently.
 */
package com.dorvizo.moodmusic.data

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONObject

class WearMeasurementListenerService : WearableListenerService() {
    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path != WearMeasurementInbox.MESSAGE_PATH) return
        val payload = String(messageEvent.data, Charsets.UTF_8)
        val isValid = runCatching {
            val json = JSONObject(payload)
            json.getInt("schemaVersion") == 1 && json.getJSONArray("heartRates").length() > 0
        }.getOrDefault(false)
        if (isValid) WearMeasurementInbox(this).save(payload)
    }
}
