/*
 * A nullable value with a weight; confidence defaults to 1.0 when omitted.
 */
package com.dorvizo.moodmusic.core

data class NormalizedSignal(val value: Double?, val weight: Double, val confidence: Double = 1.0)
