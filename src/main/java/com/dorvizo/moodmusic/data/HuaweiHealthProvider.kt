/*
 * Health provider that reports itself unavailable and needs no permissions.
 */
package com.dorvizo.moodmusic.data

import com.dorvizo.moodmusic.core.UniversalMeasurement

class HuaweiHealthProvider : HealthDataProvider {
    override val isAvailable: Boolean = false
    override val requiredPermissions: Set<String> = emptySet()

    override suspend fun readCurrentMeasurement(): UniversalMeasurement {
        // Every read throws, so callers must handle HealthDataUnavailable or check isAvailable
        // first.
        throw HealthDataUnavailable("Huawei Health bağlantısı için AppGallery Connect kimliği ve onaylı Health scope'ları gerekiyor.")
    }
}
