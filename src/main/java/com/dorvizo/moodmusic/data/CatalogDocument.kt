/*
 * Holds one catalog entry's id with its analysis payloads as raw JSON strings.
 */
package com.dorvizo.moodmusic.data

data class CatalogDocument(
    val id: String,
    val analysisJSON: String,
    val threeAxisJSON: String? = null,
    val threeAxisV4JSON: String? = null
)
