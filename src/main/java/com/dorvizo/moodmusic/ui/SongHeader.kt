/*
 * Shows a header for a named group of catalog songs: the name in the primary colour, then a muted
 * line giving total plays and song count.
 */
package com.dorvizo.moodmusic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvizo.moodmusic.core.CatalogSong

@Composable
fun SongHeader(
    name: String,
    songs: List<CatalogSong>,
) {
    // Items stack top to bottom, 5 dp apart and start-aligned, inside 16 dp padding across the
    // full width.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = name,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Adds up playCount over the list, so counts 3 and 4 show "7 dinleme · 2 parça", and an
        // empty list shows 0 for both.
        val plays = songs.sumOf { it.playCount }
        MoodText(
            text = "$plays dinleme · ${songs.size} parça",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
