package app.health

import X.b_2
import n4.i_2
import pt.nlock.app.MainActivity
import java.time.Instant

class ReadSamplesCoroutine(
    private val requestedTypes: Set<String>,
    private val activity: MainActivity,
    private val client: b_2,
    private val startTime: Instant?,
    private val endTime: Instant?,
    private val resultCallback: i_2
) {
    suspend operator fun invoke() {
        try {
            val records = mutableListOf<Any>()
            // An empty type set reads every kind. Otherwise only the listed names are read, and
            // unknown names are ignored.
            if (requestedTypes.isEmpty() || requestedTypes.contains("steps")) {
                // Both times must be non-null whenever any kind is read. A null throws here and is
                // reported as health_connect_read_samples_failed.
                records.addAll(MainActivity.readStepsDaily(activity, client, startTime!!, endTime!!))
            }
            if (requestedTypes.isEmpty() || requestedTypes.contains("distance")) {
                records.addAll(MainActivity.readDistanceDaily(activity, client, startTime!!, endTime!!))
            }
            if (requestedTypes.isEmpty() || requestedTypes.contains("active_calories")) {
                records.addAll(MainActivity.readActiveCaloriesDaily(activity, client, startTime!!, endTime!!))
            }
            if (requestedTypes.isEmpty() || requestedTypes.contains("weight")) {
                records.addAll(MainActivity.readWeightRecords(activity, client, startTime!!, endTime!!))
            }
            if (requestedTypes.isEmpty() || requestedTypes.contains("sleep")) {
                // Type 3 falls into AggregateCoroutine's else branch, so sleep is aggregated per
                // day.
                records.addAll(activity.readRecordsPerDay(startTime!!, endTime!!, AggregateCoroutine(client, activity, 3)::invoke))
            }

            resultCallback.c(records)
        } catch (e: SecurityException) {
            resultCallback.b("health_connect_permission_denied", e.message, null)
        } catch (e: Throwable) {
            resultCallback.b("health_connect_read_samples_failed", e.message, null)
        }
    }
}
