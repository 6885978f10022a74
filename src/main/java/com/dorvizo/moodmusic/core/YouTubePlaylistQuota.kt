/*
 * Playlist-creation quota state: limit, remaining amount, reset time, block flag.
 */
package com.dorvizo.moodmusic.core

data class YouTubePlaylistQuota(
    val limit: Int,
    val available: Int,
    val resetsAt: Long,
    val blocked: Boolean,
)
