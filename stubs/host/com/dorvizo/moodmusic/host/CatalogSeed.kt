// Stand-in for the song pool the MoodMusic cloud serves (Firestore collection "catalog"): writes
// the songs of stubs/host/catalog.json into the Firestore stand-in.
package com.dorvizo.moodmusic.host

import com.dorvizo.moodmusic.data.MusicCatalogRepository
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import org.json.JSONArray

object CatalogSeed {
    /** Relative to the working directory, which is the project root under Maven. */
    const val PATH = "stubs/host/catalog.json"

    /**
     * Writes each song to catalog/{MusicCatalogRepository.identity(title, artist)} with its JSON
     * objects as the string fields analysisJSON, threeAxisJSON, threeAxisV4JSON; returns the count.
     */
    fun seed(file: File = File(PATH)): Int {
        val rows = JSONArray(file.readText())
        val catalog = FirebaseFirestore.getInstance().collection("catalog")
        repeat(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            val analysis = row.getJSONObject("analysisJSON")
            catalog.document(MusicCatalogRepository.identity(analysis.getString("title"), analysis.getString("artist")))
                .set(listOf("analysisJSON", "threeAxisJSON", "threeAxisV4JSON").filter(row::has)
                    .associateWith { row.getJSONObject(it).toString() })
        }
        return rows.length()
    }
}
