package app.health

import G4.p_2
import X.b_2
import m0.A0_2
import m0.n_2
import m0.v0_2
import pt.nlock.app.MainActivity
import r0.k_2
import r0.s
import request.AggregateRequest
import java.time.Duration
import java.time.Instant

// aggregateType: 0 = active calories, 1 = distance, 2 = steps, anything else = sleep
class AggregateCoroutine(
    private val client: b_2,
    private val activity: MainActivity,
    private val aggregateType: Int
) {

    /**
     * Returns one record for the window, or null when the aggregate is missing or not positive.
     * Each branch throws IllegalArgumentException unless start is strictly before end.
     */
    suspend operator fun invoke(start: Instant, end: Instant): Any? {
        return when (aggregateType) {
            0 -> {
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    dataTypes = Z2.a_2.j0(m0.a_2.h),
                    timeRangeFilter = q0.a_2(start, end, null),
                    dataOriginFilter = p_2.l
                )
                val response = client.c(request)
                // A missing aggregate counts as 0.0, so it yields null instead of a zero-valued
                // record.
                val kcal = (response.a(m0.a_2.h) as k_2?)?.b() ?: 0.0
                // The record id embeds start, so two windows sharing a start get the same id.
                if (kcal <= 0) null else MainActivity.buildRecord("active_calories", start, end, kcal, "kcal", "aggregate_active_calories_$start", "health_connect_aggregate")
            }
            1 -> {
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    dataTypes = Z2.a_2.j0(n_2.h),
                    timeRangeFilter = q0.a_2(start, end, null),
                    dataOriginFilter = p_2.l
                )
                val response = client.c(request)
                val meters = (response.a(n_2.h) as s?)?.a() ?: 0.0
                if (meters <= 0) null else MainActivity.buildRecord("distance", start, end, meters, "m", "aggregate_distance_$start", "health_connect_aggregate")
            }
            2 -> {
                val metric = A0_2.g_3
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    dataTypes = Z2.a_2.j0(metric),
                    timeRangeFilter = q0.a_2(start, end, null),
                    dataOriginFilter = p_2.l
                )
                val response = client.c(request)
                // The step total arrives as Long and is widened to Double to match the value type
                // of the other metrics.
                val steps = (response.a(metric) as Long?)?.toDouble() ?: 0.0
                if (steps <= 0) null else MainActivity.buildRecord("steps", start, end, steps, "count", "aggregate_steps_$start", "health_connect_aggregate")
            }
            else -> {
                if (!start.isBefore(end)) throw IllegalArgumentException("end time needs be after start time")
                val request = AggregateRequest(
                    dataTypes = Z2.a_2.j0(v0_2.i),
                    timeRangeFilter = q0.a_2(start, end, null),
                    dataOriginFilter = p_2.l
                )
                val response = client.c(request)
                val duration = (response.a(v0_2.i) as Duration?) ?: Duration.ZERO
                // toMinutes drops leftover seconds before the division: 7h 29m 50s gives 449
                // minutes, about 7.483 hours.
                val hours = duration.toMinutes() / 60.0
                if (hours <= 0) null else MainActivity.buildRecord("sleep", start, end, hours, "h", "aggregate_sleep_$start", "health_connect_aggregate")
            }
        }
    }
}
