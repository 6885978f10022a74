/*
 * Three-way classification of valence: positive, neutral or negative.
 */
package com.dorvizo.moodmusic.core

enum class ValenceBand { POSITIVE, NEUTRAL, NEGATIVE }
