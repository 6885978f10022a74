/*
 * Tracks how far each named tour scope has got, saving the step index to a private
 * SharedPreferences file and mirroring it in Compose state so that screens reading it recompose
 * when it changes. index works out the current position, step maps that position onto tourSteps,
 * next, back, start, action and finish move or end a scope, and replay wipes all saved progress.
 */
package com.dorvizo.moodmusic.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

class InterfaceTour(context: Context) {
    private val prefs = context.getSharedPreferences("moodmusic_interface_tour", Context.MODE_PRIVATE)
    val positions = mutableStateMapOf<String, Rect>()
    var playlistReady by mutableStateOf(false)

    private val indices = mutableStateMapOf<String, Int>()
    private var revision by mutableIntStateOf(0)

    fun index(scope: String): Int {
        // Read so that readers are invalidated when replay() bumps the revision
        revision
        indices[scope]?.let { return it }
        // Int.MAX_VALUE marks a disabled or finished tour, so step() gets null back from
        // getOrNull.
        if (!prefs.getBoolean("enabled", true) || prefs.getBoolean("done_$scope", false)) return Int.MAX_VALUE
        return prefs.getInt("index_$scope", 0)
    }

    fun step(scope: String): TourStep? = tourSteps[scope]?.getOrNull(index(scope))

    fun next(scope: String) {
        val value = index(scope) + 1
        indices[scope] = value
        prefs.edit().putInt("index_$scope", value).apply()
        // With three steps, moving on from index 2 stores 3 and marks the scope done.
        if (value >= tourSteps[scope].orEmpty().size) finish(scope)
    }

    fun back(scope: String) {
        val value = (index(scope) - 1).coerceAtLeast(0)
        indices[scope] = value
        prefs.edit().putInt("index_$scope", value).apply()
    }
    /**
     * Resets to zero only while a step is currently showing.
     */
    fun start(scope: String) { if (step(scope) != null) { indices[scope] = 0; prefs.edit().putInt("index_$scope", 0).apply() } }
    fun action(scope: String, target: String) { if (step(scope)?.target == target) next(scope) }
    fun finish(scope: String) { prefs.edit().putBoolean("done_$scope", true).apply(); indices[scope] = Int.MAX_VALUE }
    /**
     * Clearing the file also drops every done flag, so each scope starts again from index 0.
     */
    fun replay() { prefs.edit().clear().apply(); indices.clear(); revision++ }
}
