/*
 * Three arousal levels that evaluate picks from energy or fused scores.
 */
package com.dorvizo.moodmusic.core

enum class ArousalBand { HIGH, BALANCED, LOW }
