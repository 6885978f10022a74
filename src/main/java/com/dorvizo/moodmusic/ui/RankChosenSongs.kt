package com.dorvizo.moodmusic.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorvizo.moodmusic.core.CatalogMusicEngine
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.ExposureHistory
import com.dorvizo.moodmusic.core.MoodResult
import com.dorvizo.moodmusic.core.MusicSelection
import com.dorvizo.moodmusic.core.RecommendationTuning
import com.dorvizo.moodmusic.core.SongMatch

/**
 * Seçilmiş müziğe göre parçaları sıralar (skorlama + anti-tekrar + geri bildirim).
 */
internal fun rankChosenSongs(
    snapshot: List<CatalogSong>,
    measurement: MoodResult,
    selection: MusicSelection,
    exposure: ExposureHistory,
    nonce: MutableIntState,
    tuning: MutableState<RecommendationTuning>,
    ratings: MutableState<Map<String, Int>>,
): List<SongMatch> =
    CatalogMusicEngine.rank(
        songs = snapshot,
        result = measurement,
        selection = selection,
        seed = nonce.intValue,
        exposure = exposure,
        tuning = tuning.value,
        feedback = ratings.value,
    )
