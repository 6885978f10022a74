/*
 * Loads the song catalog and the recommendation tuning from Firestore and turns stored JSON text
 * into core model objects. remote() wraps each catalog document in a CatalogDocument and hands it
 * to the private song() parser, which calls review() and the small JSON helpers at the end of the
 * file. A failure anywhere in that chain drops only that one song. refreshTuning() reads a single
 * config document field by field and falls back on a default RecommendationTuning for each field.
 * identity() is a pure normalizer that PersonalMusicLibrary also uses to match songs by title and
 * artist.
 */
package com.dorvizo.moodmusic.data

import com.google.firebase.firestore.FirebaseFirestore
import com.dorvizo.moodmusic.core.AxisWeights
import com.dorvizo.moodmusic.core.CatalogSong
import com.dorvizo.moodmusic.core.MusicLink
import com.dorvizo.moodmusic.core.RecommendationTuning
import com.dorvizo.moodmusic.core.SongAudio
import com.dorvizo.moodmusic.core.ThreeAxisReview
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/** The song pool and recommendation tuning kept in Firestore (catalog/{id}, config/recommendationTuning). */
class MusicCatalogRepository {
    /**
     * Reads every catalog document; a document that does not parse is left out. An empty result
     * throws, so the caller keeps its current pool.
     */
    suspend fun remote(): List<CatalogSong> {
        // A document whose analysisJSON is missing or not a string returns null from the lambda
        // and is dropped before parsing; the two threeAxis fields may be null and are passed on as
        // they are.
        val songs = FirebaseFirestore.getInstance().collection("catalog").get().await().documents.mapNotNull { snapshot ->
            val document = CatalogDocument(
                id = snapshot.id,
                analysisJSON = snapshot.getString("analysisJSON") ?: return@mapNotNull null,
                threeAxisJSON = snapshot.getString("threeAxisJSON"),
                threeAxisV4JSON = snapshot.getString("threeAxisV4JSON")
            )
            // runCatching catches any exception from song(), such as a JSONException for a missing
            // required key, so one malformed document never aborts the whole load.
            runCatching { song(document) }.getOrNull()
        }
        // This also throws when the collection itself is empty, not only when every document
        // failed to parse.
        check(songs.isNotEmpty()) { "Bulut kataloğu boş." }
        return songs
    }

    /** Fields missing from config/recommendationTuning keep RecommendationTuning's defaults. */
    suspend fun refreshTuning(): RecommendationTuning {
        // data is null when the document does not exist; orEmpty turns that into an empty map, so
        // every field then takes its default.
        val fields = FirebaseFirestore.getInstance().collection("config").document("recommendationTuning")
            .get().await().data.orEmpty()
        val defaults = RecommendationTuning()
        // Firestore returns integers as Long and decimals as Double, and the cast to Number
        // accepts both; a field of any other type gives null and so the default.
        fun number(name: String) = (fields[name] as? Number)?.toDouble()
        fun flag(name: String) = fields[name] as? Boolean
        // Weights fall back one axis at a time, so a map holding only "mood" keeps the default
        // energy and body; a field that is not a map keeps the whole default.
        fun weights(name: String, default: AxisWeights) = (fields[name] as? Map<*, *>)?.let { weights ->
            AxisWeights(
                (weights["mood"] as? Number)?.toDouble() ?: default.mood,
                (weights["energy"] as? Number)?.toDouble() ?: default.energy,
                (weights["body"] as? Number)?.toDouble() ?: default.body
            )
        } ?: default
        // exposureDays is truncated by toInt, so a stored 3.7 becomes 3; revision is used only
        // when it is a string.
        return RecommendationTuning(
            revision = fields["revision"] as? String ?: defaults.revision,
            matchWeights = weights("matchWeights", defaults.matchWeights),
            regulateWeights = weights("regulateWeights", defaults.regulateWeights),
            exposureDays = number("exposureDays")?.toInt() ?: defaults.exposureDays,
            exposureStep = number("exposureStep") ?: defaults.exposureStep,
            exposureCap = number("exposureCap") ?: defaults.exposureCap,
            fixedExposureCycles = flag("fixedExposureCycles") ?: defaults.fixedExposureCycles,
            cycleAnchor = number("cycleAnchor") ?: defaults.cycleAnchor,
            recentPenalty = number("recentPenalty") ?: defaults.recentPenalty,
            artistStep = number("artistStep") ?: defaults.artistStep,
            artistCap = number("artistCap") ?: defaults.artistCap,
            highEnergyFallbackEnabled = flag("highEnergyFallbackEnabled") ?: defaults.highEnergyFallbackEnabled,
            highEnergyWeightScale = number("highEnergyWeightScale") ?: defaults.highEnergyWeightScale,
            catalogCalibrationEnabled = flag("catalogCalibrationEnabled") ?: defaults.catalogCalibrationEnabled,
        )
    }

    companion object {
        /**
         * After NFD decomposition an accented letter becomes a base letter plus combining marks,
         * so removing marks turns "ü" into "u".
         */
        private val marks = Regex("\\p{M}+")
        /**
         * Any run of characters that are neither letters nor digits, such as "  - " or "|",
         * collapses to one space.
         */
        private val separators = Regex("[^\\p{L}\\p{N}]+")

        /**
         * The key that merges one song across services and matches it to its catalog id: accents,
         * case, punctuation and spacing are ignored, e.g. ("Gül Pembe", "Barış Manço") →
         * "gul pembe|baris manco".
         */
        fun identity(title: String, artist: String): String = listOf(title, artist).joinToString("|") {
            // The dotless ı has no decomposition, so it is mapped to i by hand. ROOT locale keeps
            // lowercasing independent of the device language. A "|" inside a title is replaced
            // with a space, so the joining "|" stays the only separator.
            Normalizer.normalize(it, Normalizer.Form.NFD).replace(marks, "").lowercase(Locale.ROOT)
                .replace('\u0131', 'i').replace(separators, " ").trim()
        }
    }
}

/** The review comes from threeAxisV4JSON when it parses, else from threeAxisJSON. */
private fun song(document: CatalogDocument): CatalogSong {
    // The JSONObject constructor throws on malformed text, and getString, getDouble and getBoolean
    // throw on missing keys; remote() then drops the song. labels, links and audio may be absent,
    // but a present link without "service" or "url" drops the whole song.
    val json = JSONObject(document.analysisJSON)
    // listOfNotNull skips absent review fields. A review that fails to parse falls through to the
    // next one, and review becomes null if none parse, without dropping the song.
    return CatalogSong(
        id = document.id,
        title = json.getString("title"),
        artist = json.getString("artist"),
        valence = json.getDouble("valence"),
        energy = json.getDouble("energy"),
        dominance = json.getDouble("dominance"),
        confidence = json.getDouble("confidence"),
        lyricsAvailable = json.getBoolean("lyricsAvailable"),
        labels = json.optJSONArray("labels")?.strings().orEmpty(),
        links = json.optJSONArray("links")?.objects().orEmpty().map { MusicLink(it.getString("service"), it.getString("url")) },
        audio = json.optJSONObject("audio")?.let {
            // Once "audio" is present, all five keys are required, passed in SongAudio's
            // constructor order: energy, intensity, rhythm, valence, confidence.
            SongAudio(it.getDouble("energy"), it.getDouble("intensity"), it.getDouble("rhythm"), it.getDouble("valence"), it.getDouble("confidence"))
        },
        review = listOfNotNull(document.threeAxisV4JSON, document.threeAxisJSON)
            .firstNotNullOfOrNull { runCatching { review(JSONObject(it)) }.getOrNull() }
    )
}

/**
 * schema, sourceGate and labels are required and throw when missing. distribution and the three
 * text maps default to empty, an empty editorialConfidence becomes null, and sourceHashVerified
 * defaults to false.
 */
private fun review(json: JSONObject): ThreeAxisReview = ThreeAxisReview(
    schema = json.getInt("schema"),
    sourceGate = json.getString("sourceGate"),
    labels = json.getJSONArray("labels").strings(),
    distribution = json.optJSONObject("distribution")?.let { map -> map.keys().asSequence().associateWith { map.getDouble(it) } }.orEmpty(),
    energy = json.optJSONObject("energy").texts(),
    body = json.optJSONObject("body").texts(),
    bodyContexts = json.optJSONObject("bodyContexts").texts(),
    editorialConfidence = json.optString("editorialConfidence").ifEmpty { null },
    sourceHashVerified = json.optBoolean("sourceHashVerified")
)

/**
 * The receiver is nullable so optJSONObject results chain directly, and a missing object yields an
 * empty map.
 */
private fun JSONObject?.texts(): Map<String, String> =
    this?.let { map -> map.keys().asSequence().associateWith { map.getString(it) } }.orEmpty()

/**
 * Elements are read by index in order; an element that is not an object throws.
 */
private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
