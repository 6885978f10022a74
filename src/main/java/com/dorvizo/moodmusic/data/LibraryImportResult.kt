/*
 * Pairs a service name with the listening tracks imported from it.
 */
package com.dorvizo.moodmusic.data

data class LibraryImportResult(
    val service: String,
    val tracks: List<PersonalListening>
)
