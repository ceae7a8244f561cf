/*
 * Exercises the Health Connect channel: tests write records through HealthConnectClient as another
 * app would, mark read permissions granted in the package info and read back through readBundle,
 * fetchSamples and fetchImportedActivities. Permission requests stay pending until answer delivers
 * onRequestPermissionsResult, so each test can check what was asked and what the reply became.
 */
package pt.nlock.app

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HealthChannelTest {
    private lateinit var activity: MainActivity
    /**
     * The permission names without the android.permission.health. prefix, which grant strips
     * before matching.
     */
    private val all = listOf("READ_STEPS", "READ_DISTANCE", "READ_ACTIVE_CALORIES_BURNED", "READ_WEIGHT", "READ_EXERCISE", "READ_SLEEP")
    /**
     * One UTC day in the startedAt/endedAt form that readBundle takes; fetchSamples and
     * fetchImportedActivities use start/end keys instead.
     */
    private val day = mapOf("startedAt" to "2026-03-02T00:00:00Z", "endedAt" to "2026-03-03T00:00:00Z")

    @Before
    fun start() {
        // Set before the activity is built, so local midnight is 00:00Z and the day windows in the
        // expected ids are exact.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Grants Health Connect read permissions as the host shows them: in the app's package info. */
    private fun grant(vararg names: String) {
        // Only permissions the manifest requests can be marked, and every requested one that is
        // not named gets 0, so each call replaces earlier grants rather than adding to them.
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        val requested = info.requestedPermissions!!
        info.requestedPermissionsFlags = IntArray(requested.size) {
            if (requested[it].removePrefix("android.permission.health.") in names) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
        }
    }

    /** Another app writes records through the real client. */
    private fun insert(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(records.toList()).recordIdsList }

    /**
     * t("2T10:00:00") gives 2026-03-02T10:00:00Z; the day digit is appended to 2026-03-0, so only
     * days 1 to 9 work.
     */
    private fun t(time: String) = Instant.parse("2026-03-0${time}Z")
    private fun steps(start: String, end: String, count: Long) = StepsRecord(t(start), null, t(end), null, count, Metadata.manualEntry())
    private fun session(start: String, end: String, type: Int) = ExerciseSessionRecord(t(start), null, t(end), null, Metadata.manualEntry(), type, "Morning", exerciseRoute = null)

    /** Answers the pending permission request as the user would. */
    private fun answer(vararg granted: String) {
        // Replies under the request's own code; every permission not named comes back as -1, which
        // is PERMISSION_DENIED.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (request.requestedPermissions[it] in granted) PERMISSION_GRANTED else -1 })
    }

    @Suppress("UNCHECKED_CAST")
    private fun bundle(arguments: Map<String, Any?>) = activity.call(HEALTH, "readBundle", arguments).value as Map<String, List<Map<String, Any?>>>

    @Test
    fun isAvailableWhenTheServiceIsThere() {
        assertEquals(true, activity.call(HEALTH, "isAvailable").value)
    }

    @Test
    fun ensurePermissionsAsksAndRepliesTheAnswer() {
        // workout adds no permission to the request, so only READ_STEPS is asked for, and the
        // reply waits for the answer.
        val reply = activity.call(HEALTH, "ensurePermissions", mapOf("metricTypes" to listOf("steps", "workout")))
        assertFalse(reply.answered)
        assertEquals(listOf("android.permission.health.READ_STEPS"), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answer("android.permission.health.READ_STEPS")
        assertEquals(true, reply.value)
        // An empty type list asks for nothing and answers false at once.
        assertEquals(false, activity.call(HEALTH, "ensurePermissions", mapOf("metricTypes" to listOf<String>())).value)
    }

    @Test
    fun readBundleGivesDailyAggregatesRecordsAndWorkoutsOfTheKnownTypes() {
        grant(*all.toTypedArray())
        // Keeps the id of the first record, the steps one, to compare with its externalSampleId.
        val (stepsId) = insert(
            steps("2T10:00:00", "2T11:00:00", 500),
            DistanceRecord(t("2T10:00:00"), null, t("2T11:00:00"), null, Length.meters(1200.0), Metadata.manualEntry()),
            ActiveCaloriesBurnedRecord(t("2T10:00:00"), null, t("2T11:00:00"), null, Energy.kilocalories(80.0), Metadata.manualEntry()),
            WeightRecord(t("2T07:00:00"), null, Mass.kilograms(70.5), Metadata.manualEntry()),
            session("2T06:00:00", "2T06:30:00", ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL),
            session("2T12:00:00", "2T13:00:00", ExerciseSessionRecord.EXERCISE_TYPE_BIKING),
            session("2T14:00:00", "2T15:00:00", ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL),
            session("2T16:00:00", "2T17:00:00", ExerciseSessionRecord.EXERCISE_TYPE_YOGA)
        )
        // heart_rate has no records, and yoga is not one of the requested workout types, so
        // neither shows up.
        val types = listOf("steps", "distance", "active_calories", "weight", "run", "biking", "swim", "heart_rate")
        val result = bundle(day + ("metricTypes" to types))

        val metrics = result.getValue("metricRecords")
        // Each of steps, distance and active_calories gives a daily aggregate followed by its
        // record, hence two of each, while weight gives a single entry.
        assertEquals(listOf("steps", "steps", "distance", "distance", "active_calories", "active_calories", "weight"), metrics.map { it["metricType"] })
        assertEquals(listOf(500.0, 500.0, 1200.0, 1200.0, 80.0, 80.0, 70.5), metrics.map { it["value"] })
        // Aggregate ids join the metric type with the window's start and end instants.
        assertEquals("aggregate:steps:2026-03-02T00:00:00Z:2026-03-03T00:00:00Z", metrics[0]["externalSampleId"])
        // The record entry keeps its Health Connect id as externalSampleId and names the writing
        // package as sourceName, which here is the test app itself.
        assertEquals(mapOf("metricType" to "steps", "recordedAt" to "2026-03-02T10:00:00Z", "recordedEndAt" to "2026-03-02T11:00:00Z", "value" to 500.0,
            "unit" to "count", "sourceName" to "pt.nlock.app", "externalSampleId" to stepsId, "metadata" to emptyMap<String, Any?>()), metrics[1])
        val workouts = result.getValue("workoutRecords")
        // Treadmill running reports as run, biking as bike and pool swimming as swim, and the
        // metadata label keeps the precise exercise type.
        assertEquals(listOf("run", "bike", "swim"), workouts.map { it["activityType"] })
        assertEquals("running_treadmill", (workouts[0]["metadata"] as Map<*, *>)["exercise_type_label"])
    }

    @Test
    fun openSourceAppLaunchesAnInstalledAppWithALauncherActivity() {
        // tracker gets a MAIN/LAUNCHER filter and quiet an activity without one, so only tracker
        // can be opened.
        val launcher = ComponentName("org.example.tracker", "org.example.tracker.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(activity.packageManager).addIntentFilterForActivity(launcher, IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.LAUNCHER") })
        shadowOf(activity.packageManager).addActivityIfNotPresent(ComponentName("org.example.quiet", "org.example.quiet.Main"))

        assertEquals(true, activity.call(HEALTH, "openSourceApp", mapOf("packageName" to "org.example.tracker")).value)
        assertEquals(launcher, shadowOf(activity).nextStartedActivity.component)
        // A blank name, an uninstalled package and a package without a launcher activity all
        // answer false rather than an error.
        assertEquals(false, activity.call(HEALTH, "openSourceApp", mapOf("packageName" to " ")).value)
        assertEquals(false, activity.call(HEALTH, "openSourceApp", mapOf("packageName" to "org.example.missing")).value)
        assertEquals(false, activity.call(HEALTH, "openSourceApp", mapOf("packageName" to "org.example.quiet")).value)
    }

    @Test
    fun fetchSamplesGivesDailyAggregatesRecordsAndSleepHoursFromWholeMinutes() {
        grant(*all.toTypedArray())
        // The sleep from 00:30:00 to 07:59:50 lasts 7 h 29 min 50 s. Only whole minutes count, so
        // the value is 449 / 60, about 7.48 hours.
        insert(steps("2T10:00:00", "2T11:00:00", 500),
            SleepSessionRecord(t("2T00:30:00"), null, t("2T07:59:50"), null, Metadata.manualEntry()))
        val records = activity.call(HEALTH, "fetchSamples", mapOf("metricTypes" to listOf("steps", "sleep"), "start" to "2026-03-02T00:00:00Z", "end" to "2026-03-03T00:00:00Z")).value as List<*>
        val sleep = records.map { it as Map<*, *> }.single { it["metricType"] == "sleep" }
        // Sleep gives a single aggregate entry, while steps give an aggregate and the record.
        assertEquals(listOf("steps", "steps", "sleep"), records.map { (it as Map<*, *>)["metricType"] })
        assertEquals(449 / 60.0, sleep["value"])
        // The sleep aggregate id uses underscores and only the start instant, unlike readBundle's
        // aggregate ids.
        assertEquals("aggregate_sleep_2026-03-02T00:00:00Z", sleep["externalSampleId"])
    }

    @Test
    fun fetchImportedActivitiesGivesTheSessionsInTheRange() {
        grant("READ_EXERCISE")
        // Only the day-2 yoga session falls in the range; yoga reports as mobility, and the day-4
        // run is left out.
        insert(session("2T06:00:00", "2T06:30:00", ExerciseSessionRecord.EXERCISE_TYPE_YOGA), session("4T06:00:00", "4T06:30:00", ExerciseSessionRecord.EXERCISE_TYPE_RUNNING))
        val sessions = activity.call(HEALTH, "fetchImportedActivities", mapOf("start" to "2026-03-02T00:00:00Z", "end" to "2026-03-03T00:00:00Z")).value as List<*>
        assertEquals(listOf("mobility"), sessions.map { (it as Map<*, *>)["activityType"] })
        assertEquals("Morning", (sessions[0] as Map<*, *>)["title"])
    }

    @Test
    fun requestAuthorizationAsksForTheReadPermissionsOfTheNamedTypes() {
        // heart_rate adds no permission, so only the steps and sleep permissions are requested.
        val reply = activity.call(HEALTH, "requestAuthorization", mapOf("metricTypes" to listOf("steps", "sleep", "heart_rate")))
        assertFalse(reply.answered)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(setOf("android.permission.health.READ_STEPS", "android.permission.health.READ_SLEEP"), asked)
        answer(*asked.toTypedArray())
        assertEquals(true, reply.value)
    }

    @Test
    fun requestAuthorizationRules() {
        // The only type maps to no permission, so the call answers false without asking.
        assertEquals(false, activity.call(HEALTH, "requestAuthorization", mapOf("metricTypes" to listOf("heart_rate"))).value)
        grant("READ_WEIGHT")
        // Every needed permission is already granted, so the answer is true at once.
        assertEquals(true, activity.call(HEALTH, "requestAuthorization", mapOf("metricTypes" to listOf("weight"))).value)
        val pending = activity.call(HEALTH, "requestAuthorization", mapOf("metricTypes" to listOf("steps")))
        // While one request is pending, a second one is refused with this code instead of being
        // queued.
        assertEquals("permission_request_active", activity.call(HEALTH, "requestAuthorization").errorCode)
        // Answering with nothing granted resolves the first request to false.
        answer()
        assertEquals(false, pending.value)
    }

    @Test
    fun perDayWindowsAreClippedAndAnEndAtLocalMidnightAddsNoDay() {
        grant("READ_STEPS")
        insert(steps("2T19:00:00", "2T20:00:00", 300), steps("3T09:00:00", "3T10:00:00", 700))
        // The range starts at 18:00 on the 2nd, so the first window is clipped to 18:00 to 00:00.
        // The end at midnight of the 4th adds no third window, which gives two aggregates plus two
        // records, four ids.
        val ids = bundle(mapOf("startedAt" to "2026-03-02T18:00:00Z", "endedAt" to "2026-03-04T00:00:00Z", "metricTypes" to listOf("steps")))
            .getValue("metricRecords").map { it["externalSampleId"] }
        assertEquals(listOf("aggregate:steps:2026-03-02T18:00:00Z:2026-03-03T00:00:00Z", "aggregate:steps:2026-03-03T00:00:00Z:2026-03-04T00:00:00Z"), ids.take(2))
        assertEquals(4, ids.size)
    }

    @Test
    fun readBundleGivesTheRecordsOfEveryPage() {
        grant("READ_STEPS")
        // 1001 one-step records a minute apart is one more than ReadRecordsRequest's default page
        // size of 1000. The expected count of 1 aggregate plus 1001 records shows that every page
        // was read.
        insert(*Array(1001) { StepsRecord(t("2T00:00:00").plusSeconds(60L * it), null, t("2T00:00:30").plusSeconds(60L * it), null, 1, Metadata.manualEntry()) })
        assertEquals(1 + 1001, bundle(day + ("metricTypes" to listOf("steps"))).getValue("metricRecords").size)
    }

    @Test
    fun zeroValuesAreDropped() {
        grant("READ_DISTANCE")
        // A zero distance leaves neither an aggregate nor a record entry.
        insert(DistanceRecord(t("2T10:00:00"), null, t("2T11:00:00"), null, Length.meters(0.0), Metadata.manualEntry()))
        assertEquals(emptyList<Any>(), bundle(day + ("metricTypes" to listOf("distance"))).getValue("metricRecords"))
    }

    @Test
    fun aMissingUnparsableOrReversedRangeGivesEmptyLists() {
        val empty = mapOf("metricRecords" to emptyList<Any>(), "workoutRecords" to emptyList<Any>())
        val types = "metricTypes" to listOf("steps")
        // No endedAt, an unparsable startedAt and an end before the start each give the empty
        // pair. No permission is granted here, yet none of these answers with an error.
        assertEquals(empty, bundle(mapOf("startedAt" to "2026-03-02T00:00:00Z", types)))
        assertEquals(empty, bundle(mapOf("startedAt" to "yesterday", "endedAt" to "2026-03-03T00:00:00Z", types)))
        assertEquals(empty, bundle(mapOf("startedAt" to "2026-03-03T00:00:00Z", "endedAt" to "2026-03-02T00:00:00Z", types)))
    }

    @Test
    fun readBundleFallsBackToTheTypesOfTheLastEnsurePermissions() {
        grant(*all.toTypedArray())
        insert(steps("2T10:00:00", "2T11:00:00", 500), WeightRecord(t("2T07:00:00"), null, Mass.kilograms(70.5), Metadata.manualEntry()))
        // Without metricTypes, and before any ensurePermissions, nothing is read; after
        // ensurePermissions names weight, the same call reads weight.
        assertEquals(emptyList<Any>(), bundle(day).getValue("metricRecords"))
        activity.call(HEALTH, "ensurePermissions", mapOf("metricTypes" to listOf("weight")))
        assertEquals(listOf("weight"), bundle(day).getValue("metricRecords").map { it["metricType"] })
    }

    @Test
    fun readsWithoutPermissionAnswerPermissionDenied() {
        // Only READ_DISTANCE is held, so the steps and exercise reads fail, and each entry point
        // answers with the permission error code.
        grant("READ_DISTANCE")
        val range = mapOf("start" to "2026-03-02T00:00:00Z", "end" to "2026-03-03T00:00:00Z")
        assertEquals("health_connect_permission_denied", activity.call(HEALTH, "fetchSamples", range + ("metricTypes" to listOf("steps"))).errorCode)
        assertEquals("health_connect_permission_denied", activity.call(HEALTH, "fetchImportedActivities", range).errorCode)
        assertEquals("health_connect_permission_denied", activity.call(HEALTH, "readBundle", day + ("metricTypes" to listOf("steps"))).errorCode)
    }
}
