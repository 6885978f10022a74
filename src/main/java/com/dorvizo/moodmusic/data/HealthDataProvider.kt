/*
 * Contract for a health source: its availability, the permissions it needs, and a suspending
 * measurement read.
 */
package com.dorvizo.moodmusic.data

import com.dorvizo.moodmusic.core.UniversalMeasurement

interface HealthDataProvider {
    val isAvailable: Boolean
    val requiredPermissions: Set<String>
    suspend fun readCurrentMeasurement(): UniversalMeasurement
}
