// Stands in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore, not served on
// Maven Central): one document as read.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    /** The fields, or null when the document does not exist. */
    val data: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    /** A field by name or dotted path ("a.b"); null when missing. */
    fun get(field: String): Any? = field.split('.').fold<String, Any?>(data) { value, name -> (value as? Map<*, *>)?.get(name) }

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?

    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()
}
