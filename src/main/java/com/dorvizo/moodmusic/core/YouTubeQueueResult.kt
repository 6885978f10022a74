/*
 * Holds the outcome of building a YouTube play queue and derives a user-facing status message from
 * its flags.
 */
package com.dorvizo.moodmusic.core

data class YouTubeQueueResult(
    val url: String,
    val count: Int,
    val missing: Int,
    val requested: Int,
    val videoIDs: List<String>,
    val persistent: Boolean = false,
    val quota: YouTubePlaylistQuota? = null,
    val fallbackReason: String? = null,
    val cleanupPending: Boolean = false
) {
    val detail: String
        get() = when {
            cleanupPending -> "Yeni liste hazır. Önceki liste henüz kaldırılamadı."
            fallbackReason == "quota" -> "Kalıcı liste için kota yetersiz. Geçici sıra hazır."
            fallbackReason == "unavailable" -> "Kalıcı liste şu anda kullanılamıyor. Geçici sıra hazır."
            persistent -> "Kalıcı liste hazır."
            else -> "Geçici sıra hazır."
        }
}
