/*
 * Scores a review's axis fits for a goal as a weighted mean, or 0.0 if no axis is known.
 */
package com.dorvizo.moodmusic.core

data class ReviewFit(val mood: Double?, val energy: Double?, val body: Double?, val penalty: Double) {
    fun suitability(
        goal: MusicGoal,
        tuning: RecommendationTuning = RecommendationTuning(),
        relax: Boolean = false,
    ): Double {
        val w = tuning.weights(goal, relax)
        val parts = listOf(mood to w.mood, energy to w.energy, body to w.body).filter { it.first != null }
        if (parts.isEmpty()) return 0.0
        // Divides only by the weights of the axes that are present; e.g. mood .8, body .5, MATCH:
        // (.32+.10)/.6 = .7.
        return (parts.sumOf { it.first!! * it.second } / parts.sumOf { it.second } - penalty).coerceIn(0.0, 1.0)
    }
}
