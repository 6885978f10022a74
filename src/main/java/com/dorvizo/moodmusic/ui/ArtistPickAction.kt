package com.dorvizo.moodmusic.ui

import androidx.compose.runtime.MutableState

/** Sanatçı seçilince adını yazar ve sanatçı listesini kapatır. */
internal fun artistPickAction(
    name: String,
    artist: MutableState<String>,
    showArtists: MutableState<Boolean>,
): () -> Unit = {
    artist.value = name
    showArtists.value = false
}
