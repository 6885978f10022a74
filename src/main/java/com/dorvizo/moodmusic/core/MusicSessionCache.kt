package com.dorvizo.moodmusic.core

/**
 * Keeps values stable for one measurement; all entries are dropped when the measurement changes.
 * Goal, analysis and artist preferences together form the key.
 */
class MusicSessionCache<T> {
    private var measurement: String? = null
    private val entries = mutableMapOf<MusicSelection, T>()

    fun clear() {
        entries.clear()
        measurement = null
    }

    /**
     * A lookup with a new measurement ID empties the cache first.
     */
    fun cached(key: MusicSelection, measurementID: String): T? {
        if (measurement != measurementID) {
            entries.clear()
            measurement = measurementID
        }
        return entries[key]
    }

    fun store(key: MusicSelection, measurementID: String, value: T) {
        // Stores for a stale or not-yet-seen measurement are silently dropped.
        if (measurement != measurementID) return
        entries[key] = value
    }

    fun resolve(
        key: MusicSelection,
        measurementID: String,
        refresh: Boolean = false,
        make: () -> T
    ): T {
        if (measurement != measurementID) {
            entries.clear()
            measurement = measurementID
        }
        // containsKey keeps a cached null T a hit; refresh always rebuilds.
        if (!refresh && entries.containsKey(key)) return entries.getValue(key)
        val value = make()
        entries[key] = value
        return value
    }
}
