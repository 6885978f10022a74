/*
 * Saves each measurement to a local JSON store and records its id in a per-user pending set in
 * SharedPreferences. Pending measurements are uploaded to users/{uid}/measurements in Firestore
 * only once the required cloud storage terms are accepted on this device. Until then they stay
 * queued locally. Uploads run from persistAndSync, recordAppOpen and backfillAcceptedCloudStorage,
 * and every one of them goes through flushPending under a single mutex. Deletion empties the
 * listed user subcollections, then the user document, the local file and the preference keys, in
 * that order.
 */
package com.dorvizo.moodmusic.cloud

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.NormalizedSignal
import com.dorvizo.moodmusic.core.UniversalMeasurement
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/** Durable local persistence plus mandatory Firestore synchronization. */
class CloudHealthSync(context: Context, private val user: FirebaseUser) {
    /**
     * USER_COLLECTIONS lists the subcollections that deleteCloudAndLocalData empties before it
     * removes the user document.
     */
    companion object {
        private const val REQUIRED_CLOUD_STORAGE_TERMS_VERSION = "2026-08-30.v1"
        private const val PREFERENCES = "moodmusic_cloud_consent"
        private val USER_COLLECTIONS = listOf(
            "measurements",
            "momentContext",
            "feedback",
            "diagnostics",
            "usage",
            "library",
            "catalogSubmissions"
        )
    }

    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val localStore = AndroidMeasurementStore(appContext, user.uid)
    private val measurements = Firebase.firestore
        .collection("users")
        .document(user.uid)
        .collection("measurements")
    private val uploadMutex = Mutex()

    /**
     * Every key embeds the uid, so several accounts on one device keep separate acceptance and
     * pending state in the same preferences file.
     */
    private val requiredCloudStorageAcceptedKey = "required_cloud_storage_accepted_v2_${user.uid}"
    private val requiredCloudStorageAcceptedAtKey =
        "required_cloud_storage_accepted_at_v2_${user.uid}"
    private val legacyDecisionKey = "health_cloud_consent_decided_v1_${user.uid}"
    private val legacyEnabledKey = "health_cloud_sync_enabled_${user.uid}"
    /**
     * Holds the ids that are stored locally but not yet confirmed as written to Firestore.
     */
    private val pendingKey = "health_cloud_pending_measurements_v1_${user.uid}"

    val requiredCloudStorageAccepted: Boolean
        get() = preferences.getBoolean(requiredCloudStorageAcceptedKey, false)

    /**
     * Acceptance is recorded only locally here and the legacy keys are dropped. Nothing reaches
     * Firestore until backfillAcceptedCloudStorage or a later flush runs. Because apply updates
     * the in-memory preferences at once, requiredCloudStorageAccepted reads true immediately.
     */
    fun acceptRequiredCloudStorage() {
        val acceptedAt = System.currentTimeMillis()
        preferences.edit()
            .putBoolean(requiredCloudStorageAcceptedKey, true)
            .putLong(requiredCloudStorageAcceptedAtKey, acceptedAt)
            .remove(legacyDecisionKey)
            .remove(legacyEnabledKey)
            .apply()
    }

    suspend fun persistAndSync(
        measurement: UniversalMeasurement,
        result: MoodResult
    ) {
        val stored = storedMeasurement(measurement, result)
        // The id is marked pending before the local write, so a measurement on disk is never left
        // untracked. If upsert throws, the orphan id is never uploaded, because flushes only send
        // ids found in the local store.
        markPending(setOf(measurement.id))
        localStore.upsert(stored)
        // The measurement stays pending locally until the required cloud
        // storage terms have been accepted.
        if (!requiredCloudStorageAccepted) return

        flushPending()
    }

    /** Requires prior acceptance of the required cloud storage terms. */
    suspend fun backfillAcceptedCloudStorage() {
        // Throws IllegalStateException when acceptance has not been recorded.
        check(requiredCloudStorageAccepted) { "Zorunlu bulut koşulları henüz kabul edilmedi." }
        val local = localStore.loadAll()
        // Every local measurement is queued again, including ones already uploaded. Re-uploading
        // simply overwrites the same Firestore document, and blank ids are dropped by markPending.
        val ids = local.map { it.optString("id") }.toSet()
        markPending(ids)
        // The acceptance fields are written before any measurement. If this await throws, nothing
        // is uploaded and the ids stay pending.
        recordRequiredCloudStorageAcceptance()
        // The list already loaded is passed along so the file is not read twice.
        flushPending(local)
    }

    suspend fun recordAppOpen() {
        // With SetOptions.merge, other fields of the user document survive. Firestore's increment
        // adds 1 to totalOpens on the server for each call.
        val fields = mutableMapOf<String, Any?>(
            "email" to user.email,
            "displayName" to user.displayName,
            "provider" to "google.com",
            "platform" to "Android",
            "lastSeenAt" to FieldValue.serverTimestamp(),
            "totalOpens" to FieldValue.increment(1)
        )
        if (requiredCloudStorageAccepted) {
            fields["requiredCloudStorageAccepted"] = true
            fields["requiredCloudStorageTermsVersion"] = REQUIRED_CLOUD_STORAGE_TERMS_VERSION
            // Falls back to the current time when no acceptance time was stored.
            fields["requiredCloudStorageAcceptedAt"] = java.util.Date(
                preferences.getLong(requiredCloudStorageAcceptedAtKey, System.currentTimeMillis())
            )
        }
        Firebase.firestore
            .collection("users")
            .document(user.uid)
            .set(fields, SetOptions.merge())
            .await()
        // Pending uploads run only after the profile write succeeds, because a failed await throws
        // first.
        if (!requiredCloudStorageAccepted) return

        flushPending()
    }

    /** Erases Firestore categories, the user document and app-private local data. */
    suspend fun deleteCloudAndLocalData() {
        val firestore = Firebase.firestore
        val userDocument = firestore.collection("users").document(user.uid)
        USER_COLLECTIONS.forEach { name ->
            val collection = userDocument.collection(name)
            // Delete page by page until the collection is empty.
            while (true) {
                // Each pass fetches at most 900 documents and deletes them, until a query comes
                // back empty.
                val documents = collection.limit(900).get().await().documents
                if (documents.isEmpty()) break
                val byId = documents.associateBy { it.id }
                val ids = documents.map { it.id }
                // For example, 900 fetched ids become two batches of 450 writes, each committed
                // before the next.
                firestoreDeleteBatches(ids).forEach { batchIds ->
                    val batch = firestore.batch()
                    batchIds.forEach { batch.delete(checkNotNull(byId[it]).reference) }
                    batch.commit().await()
                }
            }
        }
        // The user document goes after its subcollections. If any cloud step throws, the local
        // file and preferences are left intact.
        userDocument.delete().await()
        localStore.deleteAll()
        preferences.edit()
            .remove(requiredCloudStorageAcceptedKey)
            .remove(requiredCloudStorageAcceptedAtKey)
            .remove(legacyDecisionKey)
            .remove(legacyEnabledKey)
            .remove(pendingKey)
            .apply()
    }

    /**
     * The mutex runs flushes one after another. A later flush re-reads the pending set after the
     * earlier one has removed its ids, so it skips them. The set from getStringSet is copied
     * because Android forbids modifying that returned instance.
     */
    private suspend fun flushPending(preloaded: List<JSONObject>? = null): Unit = uploadMutex.withLock {
        val pending = preferences.getStringSet(pendingKey, emptySet())?.toSet().orEmpty()
        if (pending.isEmpty()) return
        // Each item is removed from pending right after its own upload. If an upload throws
        // partway through, only the items not yet sent stay queued for the next flush.
        selectPendingMeasurements(preloaded ?: localStore.loadAll(), pending) {
            it.optString("id")
        }.forEach { item ->
            upload(item)
            markUploaded(item.optString("id"))
        }
    }

    private suspend fun recordRequiredCloudStorageAcceptance() {
        val acceptedAt = preferences.getLong(
            requiredCloudStorageAcceptedAtKey,
            System.currentTimeMillis()
        )
        Firebase.firestore
            .collection("users")
            .document(user.uid)
            .set(
                mapOf(
                    "requiredCloudStorageAccepted" to true,
                    "requiredCloudStorageTermsVersion" to REQUIRED_CLOUD_STORAGE_TERMS_VERSION,
                    "requiredCloudStorageAcceptedAt" to java.util.Date(acceptedAt)
                ),
                SetOptions.merge()
            )
            .await()
    }

    private fun markPending(ids: Set<String>) {
        if (ids.isEmpty()) return
        // The stored set is copied into a new mutable set before it is edited.
        val pending = preferences.getStringSet(pendingKey, emptySet()).orEmpty().toMutableSet()
        pending += ids.filter { it.isNotBlank() }
        preferences.edit().putStringSet(pendingKey, pending).apply()
    }

    private fun markUploaded(id: String) {
        val pending = preferences.getStringSet(pendingKey, emptySet()).orEmpty().toMutableSet()
        // Preferences are written only when the id was actually pending.
        if (pending.remove(id)) preferences.edit().putStringSet(pendingKey, pending).apply()
    }

    private suspend fun upload(stored: JSONObject) {
        // The epoch millis are stored as a Firestore timestamp field.
        val fields = stored.toFirestoreMap().toMutableMap()
        (fields.remove("measuredAtEpochMillis") as? Number)?.let {
            fields["measuredAt"] = java.util.Date(it.toLong())
        }
        // Objects without a string id are skipped without an upload.
        val id = fields["id"] as? String ?: return
        // set without merge replaces the whole document, so repeated uploads overwrite rather than
        // accumulate.
        measurements.document(id).set(fields).await()
    }

    /**
     * Enum names are lowercased, and optional emotion and body-level fields are omitted when null
     * rather than stored as null.
     */
    private fun storedMeasurement(measurement: UniversalMeasurement, result: MoodResult): JSONObject {
        return JSONObject().apply {
            put("schemaVersion", 1)
            put("platform", "android")
            put("id", measurement.id)
            put("measuredAtEpochMillis", measurement.measuredAt.toEpochMilli())
            put("source", measurement.provider.name.lowercase())
            put("capabilities", JSONArray(measurement.capabilities.map { it.name.lowercase() }))
            put("rawContext", JSONObject(measurement.rawContext))
            measurement.reportedEmotion?.let { put("reportedEmotion", it.id) }
            put("valenceSignals", JSONArray(measurement.valenceSignals.map(::signalJSON)))
            put("arousalSignals", JSONArray(measurement.arousalSignals.map(::signalJSON)))
            put("explanation", JSONArray(measurement.explanation))
            put("prediction", JSONObject().apply {
                put("label", result.title)
                put("valence", result.valence.name.lowercase())
                put("arousal", result.arousal.name.lowercase())
                put("valenceScore", result.valenceScore)
                put("arousalScore", result.arousalScore)
                put("confidence", result.confidence)
                result.reportedEmotion?.let { put("reportedEmotion", it.id) }
                result.bodyLevel?.let { put("bodyLevel", it) }
            })
        }
    }

    private fun signalJSON(signal: NormalizedSignal): JSONObject = JSONObject().apply {
        // A null value is stored as JSONObject.NULL so the key survives. toFirestoreMap later
        // turns it back into null.
        put("value", signal.value ?: JSONObject.NULL)
        put("weight", signal.weight)
        put("confidence", signal.confidence)
    }
}

/**
 * Keeps the order of values and ignores pending ids that have no matching item.
 */
fun <T> selectPendingMeasurements(
    values: List<T>,
    pendingIDs: Set<String>,
    id: (T) -> String,
): List<T> = values.filter { pendingIDs.contains(id(it)) }

/**
 * 1000 values become chunks of 450, 450 and 100.
 */
fun <T> firestoreDeleteBatches(values: List<T>): List<List<T>> = values.chunked(450)

/**
 * Nested JSONObjects become maps and JSONArrays become lists, with JSONObject.NULL mapped to
 * Kotlin null at both levels.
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
