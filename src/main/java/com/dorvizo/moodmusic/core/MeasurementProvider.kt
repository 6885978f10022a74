/*
 * Lists the four sources a measurement can come from, including manual entry.
 */
package com.dorvizo.moodmusic.core

enum class MeasurementProvider {
    HEALTH_CONNECT,
    WEAR_OS,
    HUAWEI_HEALTH,
    MANUAL
}
