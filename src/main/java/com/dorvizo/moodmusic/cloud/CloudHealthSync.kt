package com.dorvizo.moodmusic.cloud

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the order of values.
 */
fun <T> selectPendingMeasurements(
    values: List<T>,
    pendingIDs: Set<String>,
    id: (T) -> String,
): List<T> = values.filter { pendingIDs.contains(id(it)) }

/**
 * 1,000 values give batches of 450, 450 and 100.
 */
fun <T> firestoreDeleteBatches(values: List<T>): List<List<T>> = values.chunked(450)

/**
 * Nested objects are converted recursively; JSONObject.NULL becomes null.
 */
internal fun JSONObject.toFirestoreMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = get(key)) {
        JSONObject.NULL -> null
        is JSONObject -> value.toFirestoreMap()
        is JSONArray -> List(value.length()) { index ->
            when (val item = value.get(index)) {
                JSONObject.NULL -> null
                is JSONObject -> item.toFirestoreMap()
                else -> item
            }
        }
        else -> value
    }
}
