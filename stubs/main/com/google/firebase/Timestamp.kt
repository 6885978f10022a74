// Stands in for com.google.firebase.Timestamp (firebase-common, not served on Maven Central): the
// value a Firestore date field holds once written (a java.util.Date or a server timestamp).
package com.google.firebase

import java.util.Date

data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000L).toInt())

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    companion object {
        @JvmStatic
        fun now(): Timestamp = java.time.Instant.now().let { Timestamp(it.epochSecond, it.nano) }
    }
}
