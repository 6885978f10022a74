/*
 * Immutable pairing of a service name with a URL string.
 */
package com.dorvizo.moodmusic.core

data class MusicLink(
    val service: String,
    val url: String
)
