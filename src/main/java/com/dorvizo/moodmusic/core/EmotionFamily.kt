/*
 * Groups manual emotions under one id, a title and a hint.
 */
package com.dorvizo.moodmusic.core

data class EmotionFamily(val id: String, val title: String, val hint: String, val emotions: List<ManualEmotion>)
