/*
 * Suggests a playlist name: a saved name is returned unchanged, otherwise the display name is
 * cleaned into a short safe label.
 */
package com.dorvizo.moodmusic.core

import java.text.Normalizer
import kotlin.streams.toList

object HostedPlaylistName {
    fun suggestion(saved: String?, displayName: String?): String {
        saved?.let { return it }
        val raw = displayName ?: return ""
        // Display names containing '@' give an empty suggestion.
        if ('@' in raw) return ""
        // For example, "Ana's  Mix!" becomes "Ana s Mix"; the cut is 40 code points, never
        // splitting surrogate pairs.
        return Normalizer.normalize(raw, Normalizer.Form.NFC)
            .replace(Regex("""[^\p{L}\p{N} ._-]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .codePoints()
            .limit(40)
            .toList()
            .joinToString("") { String(Character.toChars(it)) }
    }
}
