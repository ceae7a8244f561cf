// Stand-in for Health Connect's service, which this machine lacks: a Robolectric shadow (declared in
// src/test/resources/robolectric.properties) of the platform HealthConnectManager that the real
// androidx client talks to. It keeps inserted records in memory for the current application, reads
// them back by type and time range a page at a time, and computes the four aggregates the app asks
// for from the stored records. As the service does, it refuses to read a type whose read permission
// the app's package info does not show as granted.
package healthconnect

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executor

@Implements(value = HealthConnectManager::class, isInAndroidSdk = false)
class ShadowHealthConnectManager {
    @Implementation
    fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        val app = RuntimeEnvironment.getApplication()
        val origin = DataOrigin.Builder().setPackageName(app.packageName).build()
        records.forEach {
            it.metadata.setId(UUID.randomUUID().toString())
            dataOriginField.set(it.metadata, origin)
        }
        store().addAll(records)
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        // A request that reads by record IDs fails this cast, while the platform serves reads by
        // ID.
        request as ReadRecordsRequestUsingFilters<T>
        answer(executor, callback) {
            // Only an instant time filter is handled. A local-time filter fails the cast, unlike
            // the platform. The request's data-origin filter and sort order are ignored, so
            // results always come back oldest first.
            val records = readable(request.recordType, request.timeRangeFilter as TimeInstantRangeFilter)
            // The page token is the offset of the page's first record; -1 marks the last page.
            val from = request.pageToken.coerceAtLeast(0).toInt()
            val next = from + request.pageSize
            @Suppress("UNCHECKED_CAST")
            ReadRecordsResponse(records.drop(from).take(request.pageSize) as List<T>, if (next < records.size) next.toLong() else -1)
        }
    }

    @Implementation
    fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        answer(executor, callback) {
            val results = HashMap<Int, AggregateResult<*>>()
            for (type in request.aggregationTypes) {
                // Only the four totals listed in aggregates are known here. Any other aggregation
                // type makes getValue throw NoSuchElementException, while the platform supports
                // many more.
                val aggregate = aggregates.getValue(type.aggregationTypeIdentifier)
                val records = readable(aggregate.recordType, request.timeRangeFilter as TimeInstantRangeFilter)
                // As the service does, a type with no records in the window has no result.
                if (records.isEmpty()) continue
                results[type.aggregationTypeIdentifier] = AggregateResult(aggregate.total(records))
                    .setDataOrigins(records.map { it.metadata.dataOrigin.packageName }.distinct())
            }
            AggregateRecordsResponse<T>(results)
        }
    }

    private fun <R> answer(executor: Executor, callback: OutcomeReceiver<R, HealthConnectException>, read: () -> R) {
        val outcome = try {
            Result.success(read())
        } catch (e: HealthConnectException) {
            Result.failure(e)
        }
        executor.execute {
            outcome.fold({ callback.onResult(it) }, { callback.onError(it as HealthConnectException) })
        }
    }

    /** The stored records of a type whose time falls in the window, after the read permission check. */
    private fun readable(type: Class<out Record>, filter: TimeInstantRangeFilter): List<Record> {
        val permission = readPermissions.getValue(type)
        if (permission !in grantedPermissions()) {
            throw HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't have $permission")
        }
        return store().filter { type.isInstance(it) && !time(it).isBefore(filter.startTime) && time(it).isBefore(filter.endTime) }
            .sortedBy { time(it) }
    }

    private fun grantedPermissions(): Set<String> {
        val app = RuntimeEnvironment.getApplication()
        val info: PackageInfo = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        val requested = info.requestedPermissions ?: return emptySet()
        return requested.filterIndexed { i, _ ->
            (info.requestedPermissionsFlags?.getOrNull(i) ?: 0) and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
        }.toSet()
    }

    private class Aggregate(val recordType: Class<out Record>, val total: (List<Record>) -> Any)

    companion object {
        private val stores = WeakHashMap<Any, MutableList<Record>>()
        private val dataOriginField = Metadata::class.java.getDeclaredField("mDataOrigin").apply { isAccessible = true }

        private fun store() = synchronized(stores) { stores.getOrPut(RuntimeEnvironment.getApplication()) { mutableListOf() } }

        private fun time(record: Record): Instant = (record as? IntervalRecord)?.startTime ?: (record as InstantRecord).time

        private val readPermissions = mapOf(
            StepsRecord::class.java to HealthPermissions.READ_STEPS,
            DistanceRecord::class.java to HealthPermissions.READ_DISTANCE,
            ActiveCaloriesBurnedRecord::class.java to HealthPermissions.READ_ACTIVE_CALORIES_BURNED,
            WeightRecord::class.java to HealthPermissions.READ_WEIGHT,
            ExerciseSessionRecord::class.java to HealthPermissions.READ_EXERCISE,
            SleepSessionRecord::class.java to HealthPermissions.READ_SLEEP
        )

        private val aggregates = mapOf(
            StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to Aggregate(StepsRecord::class.java) { records ->
                records.sumOf { (it as StepsRecord).count }
            },
            DistanceRecord.DISTANCE_TOTAL.aggregationTypeIdentifier to Aggregate(DistanceRecord::class.java) { records ->
                Length.fromMeters(records.sumOf { (it as DistanceRecord).distance.inMeters })
            },
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL.aggregationTypeIdentifier to Aggregate(ActiveCaloriesBurnedRecord::class.java) { records ->
                Energy.fromCalories(records.sumOf { (it as ActiveCaloriesBurnedRecord).energy.inCalories })
            },
            // The platform gives the total sleep duration in milliseconds.
            SleepSessionRecord.SLEEP_DURATION_TOTAL.aggregationTypeIdentifier to Aggregate(SleepSessionRecord::class.java) { records ->
                records.sumOf { Duration.between((it as SleepSessionRecord).startTime, it.endTime).toMillis() }
            }
        )
    }
}
