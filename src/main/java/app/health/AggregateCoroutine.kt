/*
 * Computes one Health Connect aggregate total over a time window and turns it into a record map.
 * The metric is fixed when the object is built: 0 is active calories, 1 is distance, 2 is steps
 * and any other value is sleep. Each invoke call checks the window, sends an AggregateRequest with
 * that single metric and an empty origin filter, and reads the total from the response. The total
 * goes to MainActivity.buildRecord with its type name, unit and an id. A missing or zero total
 * returns null, so callers can skip empty windows.
 */
package app.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import pt.nlock.app.MainActivity
import java.time.Duration
import java.time.Instant

// aggregateType: 0 = active calories, 1 = distance, 2 = steps, anything else = sleep
class AggregateCoroutine(
    private val client: HealthConnectClient,
    private val activity: MainActivity,
    private val aggregateType: Int
) {

    suspend operator fun invoke(start: Instant, end: Instant): Map<String, Any?>? {
        return when (aggregateType) {
            0 -> {
                // The start must be strictly before the end, so start equal to end also throws
                // here, before any client call is made.
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    metrics = setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    dataOriginFilter = emptySet()
                )
                val response = client.aggregate(request)
                // A metric absent from the response defaults to 0.0, which the next check turns
                // into null rather than a zero-valued record.
                val kcal = response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
                // The id embeds the start instant, so two windows with the same start and metric
                // produce the same id.
                if (kcal <= 0) null else MainActivity.buildRecord("active_calories", start, end, kcal, "kcal", "aggregate_active_calories_$start", "health_connect_aggregate")
            }
            1 -> {
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    dataOriginFilter = emptySet()
                )
                val response = client.aggregate(request)
                val meters = response[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0
                if (meters <= 0) null else MainActivity.buildRecord("distance", start, end, meters, "m", "aggregate_distance_$start", "health_connect_aggregate")
            }
            2 -> {
                val metric = StepsRecord.COUNT_TOTAL
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    metrics = setOf(metric),
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    dataOriginFilter = emptySet()
                )
                val response = client.aggregate(request)
                // The step count is converted to Double so every branch hands buildRecord the same
                // value type.
                val steps = response[metric]?.toDouble() ?: 0.0
                if (steps <= 0) null else MainActivity.buildRecord("steps", start, end, steps, "count", "aggregate_steps_$start", "health_connect_aggregate")
            }
            else -> {
                // Any type other than 0, 1 or 2 lands here, including the 3 passed by
                // ReadSamplesCoroutine.
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    metrics = setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    dataOriginFilter = emptySet()
                )
                val response = client.aggregate(request)
                val duration = response[SleepSessionRecord.SLEEP_DURATION_TOTAL] ?: Duration.ZERO
                // toMinutes drops leftover seconds before dividing, so 7h30m gives 450 / 60 = 7.5
                // hours, while under a minute gives 0 and so null.
                val hours = duration.toMinutes() / 60.0
                if (hours <= 0) null else MainActivity.buildRecord("sleep", start, end, hours, "h", "aggregate_sleep_$start", "health_connect_aggregate")
            }
        }
    }
}
