// Stands in for com.google.firebase.firestore.FieldValue (firebase-firestore, not served on Maven
// Central): sentinels resolved by the store when the write is applied.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

abstract class FieldValue internal constructor() {
    /** The stored value, given the field's value before the write (null when absent or replaced). */
    internal abstract fun resolve(previous: Any?): Any?

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            override fun resolve(previous: Any?): Any? = Timestamp.now()
        }

        /** Adds to a numeric field; a missing or non-numeric field becomes [l]. */
        @JvmStatic
        fun increment(l: Long): FieldValue = object : FieldValue() {
            override fun resolve(previous: Any?): Any? = when (previous) {
                is Long -> previous + l
                is Double -> previous + l
                else -> l
            }
        }
    }
}
