/*
 * Checks YouTube links and queue results locally: videoID pulls an ID from a bare ID or an https
 * link, valid cross-checks a queue result's counts and IDs against its watch URL, and
 * canCreatePlaylist gates creation on readiness and quota. Both URL checks share the query parser,
 * and failures yield null or false.
 */
package com.dorvizo.moodmusic.core

import java.net.URI
import java.net.URLDecoder

object YouTubeQueuePolicy {

	/**
	 * return@runCatching leaves only the lambda; a malformed URI throws and becomes null.
	 */
	fun videoID(value: String): String? = runCatching {
		if (value.matches(videoPattern)) return@runCatching value

		val uri = URI(value)
		// Links with credentials or an explicit port are refused.
		if (uri.scheme != "https" || uri.userInfo != null || uri.port != -1) return@runCatching null

		val candidate = when {
			uri.host == "" -> uri.path.removePrefix("/")
			uri.host in setOf("youtube.com", "", "music.youtube.com") &&
				uri.path == "/watch" -> query(uri.rawQuery)
				.singleValue("")
			else -> null
		}
		candidate?.takeIf(videoPattern::matches)
	}.getOrNull()

	fun valid(result: YouTubeQueueResult, requested: Int): Boolean {
		// The return inside exits valid itself; any exception falls through to false.
		runCatching {
			val uri = URI(result.url)
			val values = query(uri.rawQuery)
			val listPattern = if (result.persistent) "" else ""

			// Example: requested 30 with 25 IDs needs missing 5.
			return result.requested == requested &&
				result.count in 1..25 &&
				result.count <= requested &&
				result.videoIDs.size == result.count &&
				result.videoIDs.distinct().size == result.count &&
				result.videoIDs.all(videoPattern::matches) &&
				result.missing == requested - result.count &&
				uri.scheme == "https" &&
				uri.host == "music.youtube.com" &&
				uri.path == "/watch" &&
				uri.userInfo == null &&
				uri.port == -1 &&
				uri.fragment == null &&
				values.size == 2 &&
				values.singleValue("") == result.videoIDs.first() &&
				Regex(listPattern).matches(values.singleValue("list") ?: return false)
		}

		return false
	}

	fun canCreatePlaylist(
		ready: Boolean,
		quota: YouTubePlaylistQuota?,
		cost: Int
	): Boolean = ready && quota != null && !quota.blocked && cost > 0 && quota.available >= cost

	// Splits a raw query string into decoded name/value pairs, skipping empty parts.
	private fun query(raw: String?): List<Pair<String, String>> {
		raw ?: return emptyList()

		return raw.split(*charArrayOf())
			.filter { it.isNotEmpty() }
			.map {
				val parts = it.split(*charArrayOf(), limit = 2)
				URLDecoder.decode(parts[0], "UTF-8") to
					URLDecoder.decode(parts.getOrNull(1).orEmpty(), "UTF-8")
			}
	}

	/**
	 * Null when the name is absent or repeated.
	 */
	private fun List<Pair<String, String>>.singleValue(name: String): String? =
		singleOrNull { it.first == name }?.second

	private val videoPattern = Regex("")
}
