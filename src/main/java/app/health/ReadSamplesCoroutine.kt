/*
 * Reads health records for a set of requested type names and sends them back through a Flutter
 * MethodChannel result. An empty set means all five types. Records are added in a fixed order:
 * steps, distance, active calories, weight, then sleep. Sleep is read day by day through
 * activity.readRecordsPerDay, using the sleep branch of AggregateCoroutine. Each invoke call
 * reports once, with either success or an error.
 */
package app.health

import androidx.health.connect.client.HealthConnectClient
import io.flutter.plugin.common.MethodChannel
import pt.nlock.app.MainActivity
import java.time.Instant

class ReadSamplesCoroutine(
    private val requestedTypes: Set<String>,
    private val activity: MainActivity,
    private val client: HealthConnectClient,
    private val startTime: Instant?,
    private val endTime: Instant?,
    private val resultCallback: MethodChannel.Result
) {
    suspend operator fun invoke() {
        try {
            val records = mutableListOf<Any>()
            if (requestedTypes.isEmpty() || requestedTypes.contains("steps")) {
                // The !! throws NullPointerException when either bound is null, and the Throwable
                // catch reports that as a read failure.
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
                records.addAll(activity.readRecordsPerDay(startTime!!, endTime!!, AggregateCoroutine(client, activity, 3)::invoke))
            }

            resultCallback.success(records)
        } catch (e: SecurityException) {
            resultCallback.error("health_connect_permission_denied", e.message, null)
        } catch (e: Throwable) {
            resultCallback.error("health_connect_read_samples_failed", e.message, null)
        }
    }
}
