/*
 * Holds one imported track's play and listening-time totals.
 */
package com.dorvizo.moodmusic.data

data class PersonalListening(
    val title: String,
    val artist: String,
    val plays: Long,
    val seconds: Double = 0.0,
    val isrc: String? = null,
    val serviceID: String? = null
)
