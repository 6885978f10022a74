/*
 * Lists signal kinds: heart rate, motion, sleep, activity, mood and context.
 */
package com.dorvizo.moodmusic.core

enum class SignalCapability {
    LIVE_HEART_RATE,
    RECENT_HEART_RATE,
    RESTING_HEART_RATE,
    HRV,
    MOTION,
    SLEEP,
    ACTIVITY,
    WORKOUT,
    RECOVERY_VITALS,
    SELF_REPORTED_MOOD,
    FATIGUE,
    SUBSTANCE_CONTEXT,
}
