/*
 * Loads the remote catalog, then tries a tuning refresh, and publishes the songs, the ready flag
 * and a status line through the panel memories. syncBusy marks the whole run. On failure only the
 * status changes, so the earlier catalog and readiness stay in place.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.runtime.MutableState
import com.dorvizo.moodmusic.core.RecommendationTuning
import com.dorvizo.moodmusic.data.MusicCatalogRepository
import java.util.concurrent.CancellationException

internal suspend fun refreshCatalog(
    repository: MusicCatalogRepository,
    syncBusy: MutableState<Boolean>,
    tuning: MutableState<RecommendationTuning>,
    catalog: MusicPanelMemory,
    catalogReady: MusicPanelMemory,
    catalogStatus: MusicPanelMemory,
) {
    syncBusy.value = true
    try {
        val updated = repository.remote()
        // A failed tuning refresh keeps the current tuning.
        runCatching { repository.refreshTuning() }.onSuccess {
            tuning.value = it
        }
        setCatalog(catalog, updated)
        setCatalogReady(catalogReady, true)
        setCatalogStatus(
            catalogStatus,
            "${updated.size} şarkı · bulut güncel. Görünen liste korundu; yeni havuz için yenileye dokun.",
        )
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing a catalog error.
        if (error is CancellationException) throw error
        setCatalogStatus(
            catalogStatus,
            "Bulut kataloğu alınamadı; mevcut havuz ve liste korundu.",
        )
    } finally {
        // Cleared in finally, so it resets on success, failure and cancellation alike.
        syncBusy.value = false
    }
}
