/*
 * Reads every ExerciseSessionRecord between startTime and endTime through
 * MainActivity.readAllRecords, maps each one and replies to the Flutter caller. Failures never
 * propagate to the caller; they become error replies.
 */
package app.activities

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import io.flutter.plugin.common.MethodChannel
import pt.nlock.app.MainActivity
import java.time.Instant

/** Replies every exercise session in the range, each as MainActivity.buildExerciseSessionMap gives it. */
class ImportedActivitiesFetcher(
    private val client: HealthConnectClient,
    private val startTime: Instant,
    private val endTime: Instant,
    private val resultCallback: MethodChannel.Result,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        try {
            val records = MainActivity.readAllRecords(client, ExerciseSessionRecord::class, startTime, endTime)
            resultCallback.success(records.map { MainActivity.buildExerciseSessionMap(it) })
        } catch (e: SecurityException) {
            resultCallback.error("health_connect_permission_denied", e.message, null)
        } catch (e: Throwable) {
            resultCallback.error("health_connect_read_activities_failed", e.message, null)
        }
    }
}
