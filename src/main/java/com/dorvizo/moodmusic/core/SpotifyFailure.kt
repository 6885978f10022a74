/*
 * Failure kinds that classify assigns and message turns into user text.
 */
package com.dorvizo.moodmusic.core

enum class SpotifyFailure {
    EXPIRED,
    RESTRICTED,
    INSUFFICIENT_SCOPE,
    APP_CONFIGURATION,
    QUOTA,
    RATE_LIMIT,
    OTHER,
}
