// Stands in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore, not served on
// Maven Central): a small in-memory document store in place of the Cloud Firestore server. Writes
// are applied on arrival (set replaces, set with SetOptions.merge() merges nested maps, FieldValue
// sentinels are resolved, Int becomes Long, Float becomes Double, Date becomes Timestamp) and every
// call answers with an already completed play-services Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    /** Document path ("users/u1/measurements/m1") → its fields. */
    private val documents = TreeMap<String, Map<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    /** The documents directly in a collection, ordered by id. */
    internal fun list(collectionPath: String, limit: Long?): List<Pair<String, Map<String, Any?>>> =
        synchronized(documents) {
            documents.tailMap("$collectionPath/").entries
                .takeWhile { it.key.startsWith("$collectionPath/") }
                .filter { '/' !in it.key.substring(collectionPath.length + 1) }
                .take(limit?.toInt() ?: Int.MAX_VALUE)
                .map { it.key to it.value }
        }

    /** Applies every write or none; [data] null deletes the document. */
    internal fun commit(writes: List<Write>): Task<Void> {
        writeFailure?.let { return Tasks.forException(it) }
        synchronized(documents) {
            val staged = writes.fold(HashMap<String, Map<String, Any?>?>()) { changes, write ->
                val before = if (write.path in changes) changes[write.path] else documents[write.path]
                changes[write.path] = write.data?.let { fields(before, it, write.merge) }
                changes
            }
            staged.forEach { (path, fields) -> if (fields == null) documents.remove(path) else documents[path] = fields }
        }
        return Tasks.forResult(null)
    }

    internal class Write(val path: String, val data: Map<*, *>?, val merge: Boolean)

    private fun fields(before: Map<String, Any?>?, data: Map<*, *>, merge: Boolean): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        if (merge && before != null) result.putAll(before)
        data.forEach { (key, value) ->
            require(key is String && key.isNotEmpty()) { "Invalid field name: $key" }
            val previous = if (merge) before?.get(key) else null
            result[key] = when (value) {
                is FieldValue -> value.resolve(previous)
                is Map<*, *> -> fields(@Suppress("UNCHECKED_CAST") (previous as? Map<String, Any?>), value, merge)
                else -> stored(value)
            }
        }
        return result
    }

    private fun stored(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is Timestamp -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Map<*, *> -> fields(null, value, false)
        is List<*> -> value.map {
            require(it !is FieldValue) { "FieldValue is not supported inside arrays" }
            stored(it)
        }
        else -> throw IllegalArgumentException("Unsupported type: ${value.javaClass.name}")
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Host only (tests): while set, every write (set, delete, batch commit) fails with it. */
        @Volatile
        var writeFailure: Exception? = null

        /** Host only (tests): empties the store and clears [writeFailure]; the state is static in the JVM. */
        fun resetForTests() {
            synchronized(instance.documents) { instance.documents.clear() }
            writeFailure = null
        }
    }
}
