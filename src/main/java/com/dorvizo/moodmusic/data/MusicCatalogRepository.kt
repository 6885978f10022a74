package com.dorvizo.moodmusic.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException if any element is not an object.
 */
private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
