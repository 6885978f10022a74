/*
 * Builds one UniversalMeasurement from Health Connect data, preferring heart-rate samples the
 * caller passes in live when they are fresh. readCurrentMeasurement checks SDK availability and
 * permissions, then reads heart rate, resting heart rate, HRV, sleep, steps, active calories and
 * exercise sessions. It reads them through permission-gated helpers that return empty or null for
 * ungranted types. The readings become 0..1 body-context scores, a heart-rate delta, capabilities,
 * notes and a raw-context map, and HealthDataUnavailable is thrown when nothing usable is found.
 */
package com.dorvizo.moodmusic.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.dorvizo.moodmusic.core.MeasurementProvider
import com.dorvizo.moodmusic.core.NormalizedSignal
import com.dorvizo.moodmusic.core.SignalCapability
import com.dorvizo.moodmusic.core.UniversalMeasurement
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass

class HealthConnectProvider(
    private val context: Context
) : HealthDataProvider {
    /**
     * Lazy, so the client is created only on the first read, which comes after the availability
     * check in readCurrentMeasurement.
     */
    private val client by lazy { HealthConnectClient.getOrCreate(context) }
    /**
     * Read permissions for the seven record types this class reads; each helper below checks its
     * own type's permission against the granted set.
     */
    override val requiredPermissions: Set<String> = setOf(
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
        HeartRateVariabilityRmssdRecord::class,
        SleepSessionRecord::class,
        StepsRecord::class,
        ActiveCaloriesBurnedRecord::class,
        ExerciseSessionRecord::class
    ).map(HealthPermission::getReadPermission).toSet()

    override val isAvailable: Boolean
        get() = HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    override suspend fun readCurrentMeasurement(): UniversalMeasurement =
        readCurrentMeasurement(liveHeartRates = null, liveMeasuredAt = null)

    /**
     * The live list and its timestamp are used together; a missing timestamp makes the live
     * samples count as absent.
     */
    suspend fun readCurrentMeasurement(
        liveHeartRates: List<Double>?,
        liveMeasuredAt: Instant?
    ): UniversalMeasurement {
        if (!isAvailable) throw HealthDataUnavailable("Health Connect bu cihazda kullanılamıyor.")

        val granted = client.permissionController.getGrantedPermissions()
        // Any single granted permission passes this gate, because each read below is gated again
        // per type.
        val hasGrantedHealthPermission = granted.intersect(requiredPermissions).isNotEmpty()
        if (!hasGrantedHealthPermission && liveHeartRates.isNullOrEmpty()) {
            throw HealthDataUnavailable("Sağlık verisi izni verilmedi. Manuel ölçümle devam edebilirsin.")
        }

        val now = Instant.now()
        // Heart-rate samples from the last 90 minutes; samples stamped after now are dropped
        // below.
        val heartRateRecords = granted.readCurrentRecords(now, HeartRateRecord::class, now.minus(90, ChronoUnit.MINUTES))
        val connectedHeartRates = heartRateRecords
            .flatMap { it.samples }
            .filter { !it.time.isAfter(now) }
            .map { it.beatsPerMinute.toDouble() }
        // Non-finite or out-of-range values are removed, and the whole list becomes null when it
        // is empty or its age is not between 0 and 600 seconds. A future timestamp gives a
        // negative age and is rejected.
        val validatedLiveHeartRates = liveHeartRates
            .orEmpty()
            .filter { it.isFinite() && it in 30.0..220.0 }
            .takeIf { samples ->
                val age = liveMeasuredAt?.let { Duration.between(it, now).seconds }
                samples.isNotEmpty() && age != null && age in 0..600
            }
        // Null falls back to the connected samples, which get the same 30..220 range check here.
        val heartRates = (validatedLiveHeartRates ?: connectedHeartRates)
            .filter { it in 30.0..220.0 }

        // Newest resting value in 30 days, discarded outside 30..150 bpm.
        val resting = granted.readCurrentRecords(now, RestingHeartRateRecord::class, now.minus(30, ChronoUnit.DAYS))
            .maxByOrNull { it.time }?.beatsPerMinute?.toDouble()?.takeIf { it in 30.0..150.0 }
        val hrvRecords = granted.readCurrentRecords(now, HeartRateVariabilityRmssdRecord::class, now.minus(30, ChronoUnit.DAYS))
            .filter { it.heartRateVariabilityMillis in 1.0..500.0 }
        // HRV from the last day is the current reading, and older HRV forms the baseline. The
        // baseline needs at least three readings, or it stays null.
        val latestHrv = hrvRecords
            .filter { it.time >= now.minus(1, ChronoUnit.DAYS) }
            .maxByOrNull { it.time }
        val hrvBaseline = hrvRecords
            .filter { it.time < now.minus(1, ChronoUnit.DAYS) }
            .map { it.heartRateVariabilityMillis }
            .takeIf { it.size >= 3 }
            ?.average()

        // Most recent finished sleep within 36 hours, measured in whole minutes, e.g. 450 minutes
        // gives 7.5 hours.
        val sleepHours = granted.readCurrentRecords(now, SleepSessionRecord::class, now.minus(36, ChronoUnit.HOURS))
            .filter { !it.endTime.isAfter(now) }
            .maxByOrNull { it.endTime }
            ?.let { ChronoUnit.MINUTES.between(it.startTime, it.endTime) / 60.0 }
            ?.takeIf { it in 0.1..24.0 }

        // Steps and calories are summed from local midnight in the system time zone, not over a
        // rolling 24 hours.
        val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val steps = granted.aggregateSteps(startOfDay, now)
        val calories = granted.aggregateCalories(startOfDay, now)
        val exercises = granted.readCurrentRecords(now, ExerciseSessionRecord::class, now.minus(24, ChronoUnit.HOURS))
            .filter { !it.endTime.isAfter(now) && it.endTime.isAfter(it.startTime) }
        // WORKOUT and recent-exercise checks use all sessions from 24 hours, but minutes count
        // only sessions ending today. Sessions that exist only before midnight give 0.0 rather
        // than null.
        val todayExercises = exercises.filter { !it.endTime.isBefore(startOfDay) }
        val exerciseMinutes = exercises.takeIf { it.isNotEmpty() }?.let {
            todayExercises.sumOf { ChronoUnit.MINUTES.between(it.startTime, it.endTime) }
        }?.toDouble()
        // Counts a session that ended within the last two hours.
        val hadRecentExercise = exercises.any { Duration.between(it.endTime, now).seconds in 0..7200 }

        val averageHeartRate = heartRates.takeIf { it.isNotEmpty() }?.average()
        // Average 70 with resting 60 gives (70-60)/20 = 0.5; a gap of 20 bpm or more clamps to
        // 1.0.
        val heartRateDelta = if (averageHeartRate != null && resting != null) {
            ((averageHeartRate - resting) / 20.0).coerceIn(-1.0, 1.0)
        } else null

        val body = mutableMapOf<String, Double>()
        // 6 hours of sleep scores (8-6)/4 = 0.5; 8 hours or more scores 0, and 4 hours or less
        // scores 1.
        sleepHours?.let { body["sleepRest"] = ((8.0 - it) / 4.0).coerceIn(0.0, 1.0) }

        // The largest of the three ratios wins, e.g. 5,000 steps = 0.5, 325 kcal = 0.5, 45 minutes
        // = 0.75, so the load is 0.75.
        listOf(steps?.div(10_000.0), calories?.div(650.0), exerciseMinutes?.div(60.0))
            .filterNotNull()
            .maxOrNull()
            ?.let { body["accumulatedLoad"] = it.coerceIn(0.0, 1.0) }
        if (hadRecentExercise) body["postExercise"] = 1.0
        if (latestHrv != null && hrvBaseline != null) {
            // A baseline of 50 ms with a latest of 40 ms gives (10/50)/0.35 ≈ 0.57; HRV at or
            // above baseline clamps to 0.
            body["baselineVariation"] = ((hrvBaseline - latestHrv.heartRateVariabilityMillis) / hrvBaseline / 0.35)
                .coerceIn(0.0, 1.0)
        }

        // Resting heart rate alone does not count as a usable reading.
        if (heartRates.isEmpty() && body.isEmpty()) {
            throw HealthDataUnavailable("İzinli alanlarda güncel ölçüm bulunamadı. Manuel ölçümle devam edebilirsin.")
        }

        // The provider is WEAR_OS whenever the live samples passed validation, even if Health
        // Connect data was also read.
        val provider = if (validatedLiveHeartRates != null) {
            MeasurementProvider.WEAR_OS
        } else {
            MeasurementProvider.HEALTH_CONNECT
        }

        val capabilities = mutableSetOf<SignalCapability>()
        if (validatedLiveHeartRates != null) capabilities += SignalCapability.LIVE_HEART_RATE
        else if (averageHeartRate != null) capabilities += SignalCapability.RECENT_HEART_RATE
        if (resting != null) capabilities += SignalCapability.RESTING_HEART_RATE
        if (latestHrv != null) capabilities += SignalCapability.HRV
        if (sleepHours != null) capabilities += SignalCapability.SLEEP
        if (steps != null || calories != null) capabilities += SignalCapability.ACTIVITY
        if (exercises.isNotEmpty()) capabilities += SignalCapability.WORKOUT

        val notes = buildList {
            if (validatedLiveHeartRates != null) add("Canlı nabız eşleşmiş Wear OS saatinden alındı")
            else if (averageHeartRate != null) add("Yakın nabız Health Connect’ten okundu")
            if (resting != null) add("Kişisel dinlenik nabız bazı kullanıldı")
            if (sleepHours != null) add("Uyku kaydı beden bağlamına eklendi")
            if (steps != null || calories != null) add("Günlük aktivite birikmiş yük olarak değerlendirildi")
            if (hadRecentExercise) add("Yakın zamanda tamamlanan egzersiz dikkate alındı")
            if (body.containsKey("baselineVariation")) add("HRV kişisel geçmişinle karşılaştırıldı")
            add("Sağlık sinyallerinden belirli bir duygu tanısı konulmaz")
        }
        val rawContext = buildMap {
            averageHeartRate?.let { put("averageHeartRate", it) }
            resting?.let { put("restingHeartRate", it) }
            latestHrv?.let { put("hrvRMSSD", it.heartRateVariabilityMillis) }
            sleepHours?.let { put("sleepHours", it) }
            steps?.let { put("steps", it) }
            calories?.let { put("activeCalories", it) }
            exerciseMinutes?.let { put("exerciseMinutes", it) }
            put("heartRateSampleCount", heartRates.size.toDouble())
            body.forEach { (name, value) -> put("bodyContext.$name", value) }
        }

        // The single arousal signal carries heartRateDelta, which is null unless both the average
        // and resting heart rate exist; no valence signals are produced here.
        return UniversalMeasurement(provider = provider,
            capabilities = capabilities,
            valenceSignals = emptyList(),
            arousalSignals = listOf(NormalizedSignal(heartRateDelta, 0.78, 0.78)),
            explanation = notes,
            rawContext = rawContext
        )
    }

    /**
     * Returns an empty list without calling the client when the type's permission is not in the
     * receiver set. Otherwise it follows page tokens, 1,000 records per page, until no token
     * remains.
     */
    private suspend fun <T : Record> Set<String>.readCurrentRecords(
        now: Instant,
        type: KClass<T>,
        start: Instant
    ): List<T> {
        if (HealthPermission.getReadPermission(type) !in this) return emptyList()
        val result = mutableListOf<T>()
        var pageToken: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = TimeRangeFilter.between(start, now),
                    pageSize = 1_000,
                    pageToken = pageToken
                )
            )
            result += response.records
            pageToken = response.pageToken
        } while (pageToken != null)
        return result
    }

    /**
     * Null when steps permission is missing or the aggregate has no total for the range.
     */
    private suspend fun Set<String>.aggregateSteps(start: Instant, end: Instant): Double? {
        if (HealthPermission.getReadPermission(StepsRecord::class) !in this) return null
        return client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end)
            )
        )[StepsRecord.COUNT_TOTAL]?.toDouble()
    }

    /**
     * Same contract as aggregateSteps, returning active energy in kilocalories.
     */
    private suspend fun Set<String>.aggregateCalories(start: Instant, end: Instant): Double? {
        if (HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class) !in this) return null
        return client.aggregate(
            AggregateRequest(
                metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end)
            )
        )[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
    }
}
