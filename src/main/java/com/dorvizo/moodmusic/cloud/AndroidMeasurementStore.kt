/*
 * Keeps each user's measurements as one JSON array in an app-private file, capped at the newest
 * 2,000 entries. Every public call runs on the IO dispatcher under this instance's mutex, so
 * readUnsafe only runs while that lock is held.
 */
package com.dorvizo.moodmusic.cloud

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class AndroidMeasurementStore(context: Context, uid: String) {
    private val file = File(context.filesDir, "moodmusic-measurements-$uid.json")
    private val mutex = Mutex()

    suspend fun upsert(value: JSONObject) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Replacing by id moves a re-saved measurement to the end, so takeLast keeps it.
            val all = readUnsafe().filterNot { it.optString("id") == value.optString("id") }
            file.writeText(JSONArray((all + value).takeLast(MAX_LOCAL_MEASUREMENTS)).toString(), Charsets.UTF_8)
        }
    }

    suspend fun loadAll(): List<JSONObject> = withContext(Dispatchers.IO) {
        mutex.withLock { readUnsafe() }
    }

    suspend fun deleteAll() = withContext(Dispatchers.IO) {
        mutex.withLock {
            check(!file.exists() || file.delete()) { "Yerel ölçüm geçmişi silinemedi." }
        }
    }

    private fun readUnsafe(): List<JSONObject> {
        if (!file.exists()) return emptyList()
        // A corrupt or non-object file reads as empty, and the next upsert overwrites it.
        return runCatching {
            val array = JSONArray(file.readText(Charsets.UTF_8))
            List(array.length()) { index -> array.getJSONObject(index) }
        }.getOrDefault(emptyList())
    }

    companion object { private const val MAX_LOCAL_MEASUREMENTS = 2_000 }
}
