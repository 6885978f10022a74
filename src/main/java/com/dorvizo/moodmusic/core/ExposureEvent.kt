/*
 * Pairs a generation time with the set of recordings it included.
 */
package com.dorvizo.moodmusic.core

data class ExposureEvent(val generatedAt: Long, val recordings: Set<String>)
