package com.dorvizo.moodmusic.ui

import com.dorvizo.moodmusic.data.SpotifyConnection

/** Kayıtlı Spotify oturumunu geri alır. */
internal suspend fun restoreSpotifySession(connection: SpotifyConnection) {
    // Any exception thrown by restoreSession reaches the caller unchanged.
    connection.restoreSession()
}
