/*
 * Exception type signalling that health data cannot be read from a source.
 */
package com.dorvizo.moodmusic.data

class HealthDataUnavailable(message: String) : IllegalStateException(message)
