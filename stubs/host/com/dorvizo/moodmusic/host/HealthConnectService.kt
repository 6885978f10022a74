// Stand-in for the device's Health Connect service: the "healthconnect" system service and its
// android.health.connect.HealthConnectManager, which connect-client uses on SDK 34+. A Robolectric
// shadow (robolectric.properties: shadows=com.dorvizo.moodmusic.host.HealthConnectService) that keeps
// platform records in memory and answers insertRecords, readRecords (record class and time range,
// paged) and aggregate (steps total, active calories total). install() makes the service exist.
package com.dorvizo.moodmusic.host

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.os.Build
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(value = HealthConnectManager::class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class HealthConnectService {
    /** Stores the records as written by the calling app: a new id and the app as data origin. */
    @Implementation
    protected fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>
    ) {
        // Permissions are not checked here, so every write succeeds; the platform rejects an
        // insert without the matching write permission with a SecurityException.
        val origin = DataOrigin.Builder().setPackageName(RuntimeEnvironment.getApplication().packageName).build()
        records.forEach {
            it.metadata.id = UUID.randomUUID().toString()
            ReflectionHelpers.setField(it.metadata, "mDataOrigin", origin)
        }
        stored += records
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    /** The page token is the index of the page's first record; -1 means no further page. */
    @Implementation
    protected fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>
    ) {
        // Only filter-based requests are handled: a ReadRecordsRequestUsingIds, which the platform
        // answers by record id, fails this cast with a ClassCastException, and the request's
        // data-origin filter is not applied.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val matching = matching(request.recordType, filters.timeRangeFilter)
            .sortedBy { it.time() }
            .let { if (filters.isAscending) it else it.reversed() }
        val from = filters.pageToken.coerceAtLeast(0).toInt()
        val to = minOf(from + filters.pageSize, matching.size)
        val next = if (to < matching.size) to.toLong() else -1L
        executor.execute { callback.onResult(ReadRecordsResponse(matching.subList(from, to), next)) }
    }

    /** A metric without matching records has no value, as on the device. */
    @Implementation
    protected fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>
    ) {
        val results = mutableMapOf<Int, AggregateResult<*>>()
        // Only total steps and total active calories are computed here; any other aggregation type
        // comes back without a value, whereas the platform computes it.
        for (type in request.aggregationTypes) {
            val result = when (type) {
                StepsRecord.STEPS_COUNT_TOTAL -> matching(StepsRecord::class.java, request.timeRangeFilter)
                    .takeIf { it.isNotEmpty() }
                    ?.let { records -> AggregateResult(records.sumOf { it.count }).origins(records) }
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ->
                    matching(ActiveCaloriesBurnedRecord::class.java, request.timeRangeFilter)
                        .takeIf { it.isNotEmpty() }
                        ?.let { records -> AggregateResult(Energy.fromCalories(records.sumOf { it.energy.inCalories })).origins(records) }
                else -> null
            }
            result?.let { results[type.aggregationTypeIdentifier] = it }
        }
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    companion object {
        private const val SERVICE = "healthconnect"
        private val stored = CopyOnWriteArrayList<Record>()

        /** Publishes the service: from now on HealthConnectClient.getSdkStatus reports SDK_AVAILABLE. */
        fun install() {
            ShadowServiceManager.addBinderService(
                SERVICE,
                IHealthConnectService::class.java,
                ReflectionHelpers.createNullProxy(IHealthConnectService::class.java)
            )
        }

        /** Removes the service (Robolectric keeps added services across tests) and forgets all records. */
        fun uninstall() {
            ReflectionHelpers.getStaticField<MutableMap<String, *>>(ShadowServiceManager::class.java, "binderServices")
                .remove(SERVICE)
            stored.clear()
        }

        @Suppress("UNCHECKED_CAST")
        private fun <T : Record> matching(type: Class<T>, range: TimeRangeFilter?): List<T> {
            // A LocalTimeRangeFilter, which the platform accepts, fails this cast with a
            // ClassCastException.
            val filter = range as TimeInstantRangeFilter
            return stored.filter { type.isInstance(it) }
                .filter {
                    when (it) {
                        is InstantRecord -> !it.time.isBefore(filter.startTime) && it.time.isBefore(filter.endTime)
                        is IntervalRecord -> it.startTime.isBefore(filter.endTime) && it.endTime.isAfter(filter.startTime)
                        else -> false
                    }
                } as List<T>
        }

        private fun Record.time(): Instant = if (this is InstantRecord) time else (this as IntervalRecord).startTime

        private fun <T> AggregateResult<T>.origins(records: List<Record>) =
            setDataOrigins(records.map { it.metadata.dataOrigin.packageName }.distinct())
    }
}
