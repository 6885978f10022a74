/*
 * Builds a CSV of song titles and artists with a byte order mark, a fixed header, blank album and
 * ISRC columns, and CRLF line endings.
 */
package com.dorvizo.moodmusic.core

object PlaylistTransfer {
    const val importURL = "https://www.tunemymusic.com/transfer/text-file-to-spotify"

    private fun csvCell(value: String): String {
        val clean = value.replace('\r', ' ').replace('\n', ' ').trim()
        // Values starting with a formula character get an apostrophe so spreadsheets show them as
        // text.
        val safe = if (clean.firstOrNull() in listOf('=', '+', '-', '@', '\t')) "'$clean" else clean
        return "\"${safe.replace("\"", "\"\"")}\""
    }

    fun csv(songs: List<CatalogSong>): String {
        val rows = songs.joinToString("\r\n", postfix = if (songs.isEmpty()) "" else "\r\n") {
            listOf(it.title, it.artist, "", "").joinToString(",") { value -> csvCell(value) }
        }
        return "\uFEFFTitle,Artist,Album,ISRC\r\n$rows"
    }
}
