/*
 * Bridges a Flutter app to Android's calendar provider and to Health Connect through two method
 * channels set up in configureFlutterEngine. Each call runs as a coroutine on a main-thread scope.
 * Permission prompts are bridged by keeping one pending callback per kind, answered from
 * onRequestPermissionsResult or from the Health Connect launcher registered in onCreate. The
 * metric types passed to ensurePermissions are kept in supportedMetricTypes, which readBundle
 * falls back to when a call names none. Companion helpers parse loosely typed channel arguments
 * and turn Health Connect records into the maps returned to Dart.
 */
package pt.nlock.app

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CalendarContract
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.health.CalendarHealthChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import permission.PermissionCallback
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlin.reflect.KClass

class MainActivity : FlutterActivity() {
    /**
     * Request code attached to the calendar permission request; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    @JvmField val permissionRequestCode = 4107
    /**
     * SupervisorJob keeps one failed channel call from cancelling the others, and Dispatchers.Main
     * means every result callback is answered on the main thread; the scope lives until onDestroy
     * cancels it.
     */
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Pending answer for the calendar prompt, cleared once it has been answered so a late result
     * is not delivered to it again.
     */
    @JvmField var permissionCallback: PermissionCallback? = null
    /**
     * Takes a set of Health Connect permission strings and hands the granted set to the callback
     * registered in onCreate.
     */
    var permissionLauncher: ActivityResultLauncher<Set<String>>? = null
    /**
     * Pending answer for the Health Connect prompt, cleared by the launcher's result callback.
     */
    @JvmField var healthPermissionCallback: PermissionCallback? = null
    /**
     * Metric types from the last ensurePermissions call, minus "workout". Used both to judge
     * whether the prompt granted everything and as readBundle's default list of types.
     */
    @JvmField var supportedMetricTypes: Set<String> = emptySet()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val bm = flutterEngine.dartExecutor.binaryMessenger

        super.configureFlutterEngine(flutterEngine)

        // Calendar failures are reported as plain values rather than channel errors: false, an
        // empty list, -1 for createEvent or 0 for deleteEvent. Method names not matched here go to
        // a CalendarHealthChannelHandler built anew for each call with this activity.
        MethodChannel(bm, "nlock/device_calendar").setMethodCallHandler { call, result ->
            scope.launch {
                when (call.method) {
                    "hasPermissions" -> result.success(hasCalendarPermissions())

                    "requestPermissions" -> {
                        // When both permissions are already held the call answers true without a
                        // prompt; otherwise the result is held until the prompt returns.
                        if (hasCalendarPermissions()) {
                            result.success(true)
                        } else {
                            requestCalendarPermissions { granted -> result.success(granted) }
                        }
                    }

                    "listCalendars" -> {
                        // Without permission an empty list is returned instead of querying the
                        // provider.
                        if (!hasCalendarPermissions()) {
                            result.success(listOf<Map<String, Any?>>())
                        } else {
                            result.success(CalendarAdapter(applicationContext).listCalendars())
                        }
                    }

                    "createEvent" -> {
                        val raw = call.arguments
                        // Arguments must arrive as a map; anything else yields -1 before any
                        // permission check or insert.
                        if (raw !is Map<*, *>) {
                            result.success(-1)
                            return@launch
                        }
                        if (!hasCalendarPermissions()) {
                            result.success(-1)
                            return@launch
                        }

                        // requireCalendarId makes a missing calendarId fail the call with -1
                        // rather than inserting an event with no calendar.
                        val values = buildCalendarEventValues(raw, requireCalendarId = true)
                        if (values == null) {
                            result.success(-1)
                            return@launch
                        }

                        val id = try {
                            // The provider returns the new row's URI, and its last path segment is
                            // the event id; a URI ending in /events/57 gives 57. A null URI or a
                            // non-numeric segment gives -1.
                            contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)?.lastPathSegment?.toLongOrNull() ?: -1L
                        } catch (_: SecurityException) {
                            -1L
                        }
                        result.success(id)
                    }

                    "deleteEvent" -> {
                        if (!hasCalendarPermissions()) {
                            result.success(0)
                            return@launch
                        }
                        // The id may arrive as a number or a numeric string; a missing or
                        // unparseable id answers 0 deleted rows.
                        val eventId = getLong(call.arguments, "eventId")
                        if (eventId == null) {
                            result.success(0)
                            return@launch
                        }

                        val deleted = try {
                            // Deletes by _ID with a bound argument, so the answer is the count of
                            // rows the provider reports as deleted.
                            contentResolver.delete(
                                CalendarContract.Events.CONTENT_URI,
                                "${CalendarContract.Events._ID} = ?",
                                arrayOf(eventId.toString())
                            )
                        } catch (_: SecurityException) {
                            0
                        }
                        result.success(deleted)
                    }

                    else -> CalendarHealthChannelHandler(this@MainActivity, 1).onMethodCall(call, result)
                }
            }
        }

        // readBundle answers a map holding metricRecords and workoutRecords lists, empty on bad
        // input, and reports read failures as channel errors. Unmatched method names go to a
        // CalendarHealthChannelHandler built for each call.
        MethodChannel(bm, "nlock/health_sync/health_connect").setMethodCallHandler { call, result ->
            scope.launch {
                when (call.method) {
                    "isAvailable" -> result.success(createHealthClient() != null)

                    "ensurePermissions" -> {
                        val metricTypes = getMetricTypes(call.arguments)
                        // An empty or missing metricTypes list answers false without showing any
                        // prompt and leaves supportedMetricTypes unchanged.
                        if (metricTypes.isEmpty()) {
                            result.success(false)
                            return@launch
                        }
                        requestHealthPermissions(metricTypes) { granted -> result.success(granted) }
                    }

                    "readBundle" -> {
                        val startedAt = parseInstant(call.arguments, "startedAt")
                        val endedAt = parseInstant(call.arguments, "endedAt")
                        // The range must be non-empty: an endedAt equal to or before startedAt, or
                        // either value missing or unparseable, returns an empty bundle.
                        if (startedAt == null || endedAt == null || !endedAt.isAfter(startedAt)) {
                            result.success(mapOf<String, Any?>("metricRecords" to emptyList<Map<String, Any?>>(), "workoutRecords" to emptyList<Map<String, Any?>>()))
                            return@launch
                        }

                        // Types named in the call take priority; an empty or missing list falls
                        // back to the types saved by the last ensurePermissions.
                        val argMetrics = getMetricTypes(call.arguments).takeIf { it.isNotEmpty() }
                        val readTypes = argMetrics ?: supportedMetricTypes
                        if (readTypes.isEmpty()) {
                            result.success(mapOf<String, Any?>("metricRecords" to emptyList<Map<String, Any?>>(), "workoutRecords" to emptyList<Map<String, Any?>>()))
                            return@launch
                        }

                        val client = createHealthClient()
                        if (client == null) {
                            result.success(mapOf<String, Any?>("metricRecords" to emptyList<Map<String, Any?>>(), "workoutRecords" to emptyList<Map<String, Any?>>()))
                            return@launch
                        }

                        val metricRecords = mutableListOf<Map<String, Any?>>()
                        val workoutRecords = mutableListOf<Map<String, Any?>>()

                        try {
                            // Types are read in the set's iteration order, so output order follows
                            // the request for sets built by toSet. Types without a branch here,
                            // such as sleep or workout, add nothing. The workout names map to
                            // session keys, so biking reads sessions whose key is bike.
                            readTypes.forEach { metricType ->
                                when (metricType) {
                                    "steps" -> metricRecords += readStepsDaily(client, startedAt, endedAt)
                                    "distance" -> metricRecords += readDistanceDaily(client, startedAt, endedAt)
                                    "active_calories" -> metricRecords += readActiveCaloriesDaily(client, startedAt, endedAt)
                                    "weight" -> metricRecords += readWeightRecords(client, startedAt, endedAt)
                                    "run" -> workoutRecords += readExerciseSessions(client, startedAt, endedAt, setOf("run"))
                                    "biking" -> workoutRecords += readExerciseSessions(client, startedAt, endedAt, setOf("bike"))
                                    "swim" -> workoutRecords += readExerciseSessions(client, startedAt, endedAt, setOf("swim"))
                                }
                            }
                        } catch (e: SecurityException) {
                            // Any failure discards the records gathered so far. A missing
                            // permission gets its own error code, which the caller can tell apart
                            // from other read failures.
                            result.error("health_connect_permission_denied", e.message, null)
                            return@launch
                        } catch (e: Exception) {
                            result.error("health_connect_read_bundle_failed", e.message, null)
                            return@launch
                        }

                        result.success(mapOf("metricRecords" to metricRecords, "workoutRecords" to workoutRecords))
                    }

                    else -> CalendarHealthChannelHandler(this@MainActivity, 0).onMethodCall(call, result)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens in onCreate because AndroidX requires launchers to be registered
        // before the activity starts. The callback reports true only if every permission mapped
        // from supportedMetricTypes was granted; if those types map to no permission, containsAll
        // of an empty list gives true.
        permissionLauncher = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted ->
            healthPermissionCallback?.onResult(granted.containsAll(supportedMetricTypes.mapNotNull(::readPermission)))
            // Cleared so the result of a later prompt is not delivered to a call that has already
            // been answered.
            healthPermissionCallback = null
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops any channel call still suspended in a Health Connect read.
        scope.cancel()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode) return

        // An empty grantResults, which the platform delivers when the request is interrupted,
        // counts as denied. Otherwise every requested permission must be granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Only one calendar request is tracked; a second request answers the first one false and
        // replaces its callback.
        permissionCallback?.onResult(granted)
        permissionCallback = null
    }

    /**
     * Both READ_CALENDAR and WRITE_CALENDAR are required, and either one missing gives false; this
     * check gates every calendar read and write on the channel.
     */
    fun hasCalendarPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCalendarPermissions(callback: (Boolean) -> Unit) {
        permissionCallback?.onResult(false)
        permissionCallback = PermissionCallback { granted -> callback(granted) }
        // Both calendar permissions are requested together, and the answer comes back through
        // onRequestPermissionsResult under permissionRequestCode.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            permissionRequestCode
        )
    }

    // Returns null unless the Health Connect provider is installed and ready.
    fun createHealthClient(): HealthConnectClient? {
        // The same provider package is passed to both calls, so getOrCreate binds to the provider
        // whose status was just checked.
        if (HealthConnectClient.getSdkStatus(this, "com.google.android.apps.healthdata") != HealthConnectClient.SDK_AVAILABLE) {
            return null
        }
        return HealthConnectClient.getOrCreate(this, "com.google.android.apps.healthdata")
    }

    private fun requestHealthPermissions(metricTypes: Set<String>, callback: (Boolean) -> Unit) {
        healthPermissionCallback?.onResult(false)
        healthPermissionCallback = PermissionCallback { granted -> callback(granted) }
        // The stored types are replaced by this request's types, so readBundle's default list and
        // the launcher's grant check both follow the latest call.
        supportedMetricTypes = metricTypes.filterNot { it == "workout" }.toSet()
        // If onCreate has not registered the launcher yet, the request fails at once with false.
        // Only one request can be pending; a new call answers the pending one false. The launcher
        // takes Health Connect permissions, so unknown types ask for nothing.
        permissionLauncher?.launch(supportedMetricTypes.mapNotNull(::readPermission).toSet()) ?: callback(false)
    }

    /**
     * Returns one aggregate entry for each local day with a positive step total, followed by every
     * individual steps record in the range. For a range over three local days where the middle day
     * has no steps, the result is two aggregate maps and then the raw records.
     */
    suspend fun readStepsDaily(client: HealthConnectClient, startTime: Instant, endTime: Instant): List<Map<String, Any?>> =
        readRecordsPerDay(startTime, endTime) { rangeStart, rangeEnd ->
            val response = client.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(rangeStart, rangeEnd)))
            // A missing or zero total returns null, which readRecordsPerDay drops. The external id
            // is built from the clipped day range, so the same day and range produce the same id
            // on every read.
            response[StepsRecord.COUNT_TOTAL]?.takeIf { it > 0L }?.let {
                buildRecord("steps", rangeStart, null, it.toDouble(), "count", "aggregate:steps:${rangeStart}:${rangeEnd}", "health_connect_aggregate")
            }
        } + readStepsRecords(client, startTime, endTime)

    /**
     * Follows the same pattern as readStepsDaily, with daily distance totals in meters followed by
     * the raw distance records.
     */
    suspend fun readDistanceDaily(client: HealthConnectClient, startTime: Instant, endTime: Instant): List<Map<String, Any?>> =
        readRecordsPerDay(startTime, endTime) { rangeStart, rangeEnd ->
            val response = client.aggregate(AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), TimeRangeFilter.between(rangeStart, rangeEnd)))
            response[DistanceRecord.DISTANCE_TOTAL]?.takeIf { it.inMeters > 0.0 }?.let {
                buildRecord("distance", rangeStart, null, it.inMeters, "m", "aggregate:distance:${rangeStart}:${rangeEnd}", "health_connect_aggregate")
            }
        } + readDistanceRecords(client, startTime, endTime)

    /**
     * Follows the same pattern as readStepsDaily, with daily active-calorie totals in kilocalories
     * followed by the raw records.
     */
    suspend fun readActiveCaloriesDaily(client: HealthConnectClient, startTime: Instant, endTime: Instant): List<Map<String, Any?>> =
        readRecordsPerDay(startTime, endTime) { rangeStart, rangeEnd ->
            val response = client.aggregate(AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), TimeRangeFilter.between(rangeStart, rangeEnd)))
            response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.takeIf { it.inKilocalories > 0.0 }?.let {
                buildRecord("active_calories", rangeStart, null, it.inKilocalories, "kcal", "aggregate:active_calories:${rangeStart}:${rangeEnd}", "health_connect_aggregate")
            }
        } + readActiveCaloriesRecords(client, startTime, endTime)

    suspend fun readStepsRecords(client: HealthConnectClient, startTime: Instant, endTime: Instant): List<Map<String, Any?>> {
        // Reads every page of steps records in the range and drops those with a zero count. Each
        // kept record carries its own start, end, record id and source package.
        val records = readAllRecords(client, StepsRecord::class, startTime, endTime)
        return records
            .filter { it.count > 0L }
            .map { record ->
                buildRecord("steps", record.startTime, record.endTime, record.count.toDouble(), "count", record.metadata.id, record.metadata.dataOrigin.packageName)
            }
    }

    suspend fun readDistanceRecords(client: HealthConnectClient, startTime: Instant, endTime: Instant): List<Map<String, Any?>> {
        // Distance records with zero meters are dropped; the value is sent in meters.
        val records = readAllRecords(client, DistanceRecord::class, startTime, endTime)
        return records
            .filter { it.distance.inMeters > 0.0 }
            .map { record ->
                buildRecord("distance", record.startTime, record.endTime, record.distance.inMeters, "m", record.metadata.id, record.metadata.dataOrigin.packageName)
            }
    }

    suspend fun readActiveCaloriesRecords(client: HealthConnectClient, startTime: Instant, endTime: Instant): List<Map<String, Any?>> {
        // Records with zero kilocalories are dropped; energy is sent in kilocalories.
        val records = readAllRecords(client, ActiveCaloriesBurnedRecord::class, startTime, endTime)
        return records
            .filter { it.energy.inKilocalories > 0.0 }
            .map { record ->
                buildRecord("active_calories", record.startTime, record.endTime, record.energy.inKilocalories, "kcal", record.metadata.id, record.metadata.dataOrigin.packageName)
            }
    }

    suspend fun readWeightRecords(client: HealthConnectClient, startTime: Instant, endTime: Instant): List<Map<String, Any?>> {
        // Weight is a single-instant reading, so recordedEndAt is null. No value filter is
        // applied, unlike the other metric readers.
        val records = readAllRecords(client, WeightRecord::class, startTime, endTime)
        return records.map { record ->
            buildRecord("weight", record.time, null, record.weight.inKilograms, "kg", record.metadata.id, record.metadata.dataOrigin.packageName)
        }
    }

    private suspend fun readExerciseSessions(
        client: HealthConnectClient,
        startTime: Instant,
        endTime: Instant,
        allowedKeys: Set<String>
    ): List<Map<String, Any?>> {
        // Every session in the range is read and mapped, then kept only if its coarse activity key
        // is allowed. So run also includes treadmill runs, and swim includes both pool and
        // open-water sessions.
        val records = readAllRecords(client, ExerciseSessionRecord::class, startTime, endTime)

        return records
            .map { buildExerciseSessionMap(it) }
            .filter { it["activityType"] in allowedKeys }
    }

    // Calls readRange once per local calendar day, clipped to the requested range.
    suspend fun readRecordsPerDay(startTime: Instant, endTime: Instant, readRange: suspend (Instant, Instant) -> Map<String, Any?>?): List<Map<String, Any?>> {
        // Days follow the device's default zone, so day boundaries are local and a day can last 23
        // or 25 hours across a daylight-saving change.
        val zone = ZoneId.systemDefault()
        var cursorDate = LocalDate.ofInstant(startTime, zone)
        // Subtracting one millisecond keeps an end at exactly local midnight from adding a day. A
        // start at 22:00 on day one and an end at 00:00 on day three give day one from 22:00 to
        // midnight and all of day two.
        val lastDate = LocalDate.ofInstant(endTime.minusMillis(1), zone)
        val out = mutableListOf<Map<String, Any?>>()

        while (!cursorDate.isAfter(lastDate)) {
            // Each day's window is clipped to the requested range, so only the first and last days
            // can be partial.
            val rangeStart = maxOf(cursorDate.atStartOfDay(zone).toInstant(), startTime)
            val rangeEnd = minOf(cursorDate.plusDays(1).atStartOfDay(zone).toInstant(), endTime)
            // Skips a window that clipping has left empty, so readRange is never called with equal
            // bounds.
            if (rangeEnd.isAfter(rangeStart)) {
                val daily = readRange(rangeStart, rangeEnd)
                if (daily != null) out += daily
            }
            cursorDate = cursorDate.plusDays(1)
        }

        return out
    }

    companion object {
        /** Every record of the type in the range, following the page token to the last page. */
        @JvmStatic
        suspend fun <T : Record> readAllRecords(client: HealthConnectClient, type: KClass<T>, startTime: Instant, endTime: Instant): List<T> {
            val records = mutableListOf<T>()
            var pageToken: String? = null
            do {
                // The first request carries a null token, and all pages are collected in memory
                // before the list is returned.
                val response = client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(startTime, endTime), pageToken = pageToken))
                records += response.records
                pageToken = response.pageToken
            } while (pageToken != null)
            return records
        }

        /**
         * These static forms forward to the given activity's instance methods and add no behavior
         * of their own.
         */
        @JvmStatic
        suspend fun readStepsDaily(activity: MainActivity, client: HealthConnectClient, startTime: Instant, endTime: Instant) =
            activity.readStepsDaily(client, startTime, endTime)

        @JvmStatic
        suspend fun readDistanceDaily(activity: MainActivity, client: HealthConnectClient, startTime: Instant, endTime: Instant) =
            activity.readDistanceDaily(client, startTime, endTime)

        @JvmStatic
        suspend fun readActiveCaloriesDaily(activity: MainActivity, client: HealthConnectClient, startTime: Instant, endTime: Instant) =
            activity.readActiveCaloriesDaily(client, startTime, endTime)

        @JvmStatic
        suspend fun readWeightRecords(activity: MainActivity, client: HealthConnectClient, startTime: Instant, endTime: Instant) =
            activity.readWeightRecords(client, startTime, endTime)

        /**
         * Builds the map for one metric sample. Instants become ISO-8601 strings via
         * Instant.toString, recordedEndAt is null for daily aggregates and weight, and metadata is
         * always an empty map.
         */
        fun buildRecord(
            metricType: String,
            startedAt: Instant,
            endedAt: Instant?,
            value: Double,
            unit: String,
            externalRecordId: String,
            sourceName: String
        ): Map<String, Any?> =
            mapOf(
                "metricType" to metricType,
                "recordedAt" to startedAt.toString(),
                "recordedEndAt" to endedAt?.toString(),
                "value" to value,
                "unit" to unit,
                "sourceName" to sourceName,
                "externalSampleId" to externalRecordId,
                "metadata" to emptyMap<String, Any?>()
            )

        fun buildExerciseSessionMap(record: ExerciseSessionRecord): Map<String, Any?> {
            val exerciseType = record.exerciseType
            // The coarse key is used for filtering in readExerciseSessions, and several exercise
            // types share one key; for example, both swimming types give swim. Any type not listed
            // falls to sport.
            val activityKey = when (exerciseType) {
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "run"
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "bike"
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER,
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swim"
                ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON,
                ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL,
                ExerciseSessionRecord.EXERCISE_TYPE_SQUASH,
                ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS,
                ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> "tennis"
                ExerciseSessionRecord.EXERCISE_TYPE_PADDLING,
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING,
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
                ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL,
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING,
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE -> "cardio"
                ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
                ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS,
                ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP,
                ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
                ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "strength"
                ExerciseSessionRecord.EXERCISE_TYPE_WALKING,
                ExerciseSessionRecord.EXERCISE_TYPE_HIKING,
                ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING,
                ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR -> "walk"
                ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
                ExerciseSessionRecord.EXERCISE_TYPE_PILATES,
                ExerciseSessionRecord.EXERCISE_TYPE_YOGA,
                ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING,
                ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING -> "mobility"
                else -> "sport"
            }

            // The fine-grained label is kept in metadata. Types without a case become unknown_
            // followed by their numeric constant.
            val exerciseTypeLabel = when (exerciseType) {
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "running"
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running_treadmill"
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "biking"
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "biking_stationary"
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming_open_water"
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming_pool"
                ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON -> "badminton"
                ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL -> "racquetball"
                ExerciseSessionRecord.EXERCISE_TYPE_SQUASH -> "squash"
                ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS -> "table_tennis"
                ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> "tennis"
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING -> "rowing"
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing_machine"
                ExerciseSessionRecord.EXERCISE_TYPE_PADDLING -> "paddling"
                ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING -> "stair_climbing"
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE -> "stair_climbing_machine"
                ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS -> "calisthenics"
                ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS -> "gymnastics"
                ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
                ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP -> "boot_camp"
                ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength_training"
                ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "weightlifting"
                ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
                ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
                ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING -> "snowshoeing"
                ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR -> "wheelchair"
                ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "pilates"
                ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
                ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING -> "stretching"
                ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING -> "guided_breathing"
                else -> "unknown_$exerciseType"
            }
            val exerciseMetadata = record.metadata

            // Distance and calories are always null here. A blank title becomes null, and
            // sourceDevice is the device type number as text, or null when no device is recorded.
            return mapOf(
                "activityType" to activityKey,
                "startedAt" to record.startTime.toString(),
                "endedAt" to record.endTime.toString(),
                "externalRecordId" to exerciseMetadata.id,
                "sourceName" to exerciseMetadata.dataOrigin.packageName,
                "sourceDevice" to exerciseMetadata.device?.type?.toString(),
                "title" to record.title?.takeIf { it.isNotBlank() },
                "distanceMeters" to null,
                "activeCalories" to null,
                "metadata" to mapOf(
                    "notes" to record.notes,
                    "exercise_type" to exerciseType.toString(),
                    "exercise_type_label" to exerciseTypeLabel,
                    "activity_key" to activityKey
                )
            )
        }

        /** The read permission of a metric type; a Health Connect permission stands for itself. */
        private fun readPermission(type: String): String? = when (type) {
            "steps" -> HealthPermission.getReadPermission(StepsRecord::class)
            "distance" -> HealthPermission.getReadPermission(DistanceRecord::class)
            "active_calories" -> HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
            "weight" -> HealthPermission.getReadPermission(WeightRecord::class)
            "sleep" -> HealthPermission.getReadPermission(SleepSessionRecord::class)
            "run", "biking", "swim", "activity_sessions" -> HealthPermission.getReadPermission(ExerciseSessionRecord::class)
            else -> type.takeIf { it.startsWith("android.permission.health.") }
        }

        /**
         * Returns null when beginTime or endTime is missing, or when a calendar id is required but
         * absent. With requireCalendarId false, a missing id is simply left out of the values.
         */
        @JvmStatic
        fun buildCalendarEventValues(arguments: Any?, requireCalendarId: Boolean): ContentValues? {
            // A blank or missing title becomes NLOCK, while a missing description is stored as an
            // empty string.
            val title = getString(arguments, "title").ifBlank { "NLOCK" }
            val description = getString(arguments, "description")
            val startMillis = getLong(arguments, "beginTime")
            val endMillis = getLong(arguments, "endTime")
            val calendarId = getLong(arguments, "calendarId")
            if (startMillis == null || endMillis == null || (requireCalendarId && calendarId == null)) return null

            return ContentValues().apply {
                calendarId?.let { put(CalendarContract.Events.CALENDAR_ID, it) }
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DESCRIPTION, description)
                put(CalendarContract.Events.DTSTART, startMillis)
                put(CalendarContract.Events.DTEND, endMillis)
                // The device's default time zone id is stored as the event zone, while begin and
                // end stay as epoch milliseconds taken straight from the arguments.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
        }

        /**
         * Missing keys, null values and non-map arguments all give an empty string. Any other
         * value is converted with toString and trimmed.
         */
        @JvmStatic
        fun getString(arguments: Any?, key: String): String =
            (arguments as? Map<*, *>)?.get(key)?.toString()?.trim().orEmpty()

        /**
         * Numbers are truncated to Long, so 3.9 gives 3. Strings must be whole integers: "42"
         * gives 42, while "4.2" or an empty string gives null.
         */
        @JvmStatic
        fun getLong(arguments: Any?, key: String): Long? =
            (arguments as? Map<*, *>)?.get(key)?.let { value ->
                when (value) {
                    is Long -> value
                    is Int -> value.toLong()
                    is Number -> value.toLong()
                    else -> value.toString().toLongOrNull()
                }
            }

        @JvmStatic
        fun parseInstant(arguments: Any?, key: String): Instant? =
            (arguments as? Map<*, *>)?.get(key)?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let {
                runCatching { Instant.parse(it) }.getOrNull()
            }

        @JvmStatic
        fun getMetricTypes(arguments: Any?): Set<String> {
            // Only a list stored under metricTypes counts. Null entries and blank names are
            // dropped, and duplicates collapse after trimming, so [" steps", "steps", ""] gives
            // {steps}.
            val raw = (arguments as? Map<*, *>)?.get("metricTypes") as? List<*> ?: return emptySet()
            return raw.mapNotNull { it?.toString()?.trim() }
                .filter { it.isNotEmpty() }
                .toSet()
        }
    }
}
