/*
 * Smoke test: both channels have handlers once the activity is set up, and an unknown method on
 * either channel answers notImplemented.
 */
package pt.nlock.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun answersOnBothChannelsAndUnknownMethodsAreNotImplemented() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(false, activity.call(CALENDAR, "hasPermissions").value)
        // An unparsable startedAt with no endedAt still answers with two empty lists, not an
        // error.
        assertEquals(mapOf("metricRecords" to emptyList<Any>(), "workoutRecords" to emptyList<Any>()), activity.call(HEALTH, "readBundle", mapOf("startedAt" to "x")).value)
        assertTrue(activity.call(CALENDAR, "noSuchMethod").notImplemented)
        assertTrue(activity.call(HEALTH, "noSuchMethod").notImplemented)
    }
}
