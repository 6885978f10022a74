/*
 * Keeps the music panel's state in a ViewModel, so the loaded catalog, its loading status and the
 * computed song matches outlive configuration changes. Catalog, readiness, status and the visible
 * matches are Compose state, so writes through the top-level setters recompose their readers. The
 * owner and completedNonce fields are plain vars and do not trigger recomposition.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.MusicSelection
import com.dorvizo.moodmusic.core.MusicSessionCache
import com.dorvizo.moodmusic.core.SongMatch

class MusicPanelMemory : ViewModel() {
    var owner: String? = null
    var catalog by mutableStateOf<List<CatalogSong>>(emptyList())
    var catalogReady by mutableStateOf(false)
    var catalogStatus by mutableStateOf("Katalog yükleniyor…")
    /**
     * A plain val rather than Compose state, so filling it does not by itself recompose anything.
     */
    val cache = MusicSessionCache<List<SongMatch>>()
    var visible by mutableStateOf<List<SongMatch>>(emptyList())
    var visibleKey by mutableStateOf<Pair<String, MusicSelection>?>(null)
    var completedNonce = -1
}

internal fun setCatalog(memory: MusicPanelMemory, value: List<CatalogSong>) { memory.catalog = value }
internal fun setCatalogReady(memory: MusicPanelMemory, value: Boolean) { memory.catalogReady = value }
internal fun setCatalogStatus(memory: MusicPanelMemory, value: String) { memory.catalogStatus = value }
