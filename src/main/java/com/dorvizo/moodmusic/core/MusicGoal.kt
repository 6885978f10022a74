/*
 * Two music goals, each paired with a Turkish display title.
 */
package com.dorvizo.moodmusic.core

enum class MusicGoal(val title: String) {
    REGULATE("Stabilizasyon"),
    MATCH("Modumla eşleş")
}
