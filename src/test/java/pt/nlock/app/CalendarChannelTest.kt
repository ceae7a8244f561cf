/*
 * Drives the calendar channel end to end: each test registers the in-memory provider, sets up
 * MainActivity, grants permissions on the application shadow and sends calls through the call
 * helper. Each test checks both the reply and the rows left in the provider. Permission requests
 * stay pending until a test delivers onRequestPermissionsResult itself.
 */
package pt.nlock.app

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.content.ContentValues
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import calendar.CalendarProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarChannelTest {
    private lateinit var activity: MainActivity
    /**
     * calendarId is an Int and the times are Longs. The title carries surrounding spaces so that
     * tests can see it stored trimmed as Run.
     */
    private val event = mapOf("calendarId" to 1, "title" to " Run ", "description" to "5 km", "beginTime" to 1_000L, "endTime" to 2_000L)

    @Before
    fun start() {
        // Registered again for every test, so each test starts from an empty database with ids
        // counting from 1.
        Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * ownerAccount is left unset, so it is stored as NULL and comes back through the adapter as an
     * empty string.
     */
    private fun addCalendar(name: String, visible: Int, accessLevel: Int) {
        activity.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, name); put(Calendars.ACCOUNT_NAME, "me@example.org")
            put(Calendars.VISIBLE, visible); put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
        })
    }

    /**
     * Reads the event straight from the provider by id, so assertions check what was stored rather
     * than what the reply claims; null when no row has that id.
     */
    private fun eventRow(id: Long): Map<String, Any?>? =
        activity.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.TITLE, Events.DESCRIPTION, Events.DTSTART), "_id = ?", arrayOf(id.toString()), null)!!.use {
            if (it.moveToFirst()) mapOf("title" to it.getString(0), "description" to it.getString(1), "dtstart" to it.getLong(2)) else null
        }

    @Test
    fun hasPermissionsNeedsReadAndWrite() {
        // With neither permission granted the answer is false, and it turns true only once both
        // READ_CALENDAR and WRITE_CALENDAR are held.
        assertEquals(false, activity.call(CALENDAR, "hasPermissions").value)
        grant(READ_CALENDAR)
        assertEquals(false, activity.call(CALENDAR, "hasPermissions").value)
        grant(WRITE_CALENDAR)
        assertEquals(true, activity.call(CALENDAR, "hasPermissions").value)
    }

    @Test
    fun requestPermissionsRepliesTheUsersAnswer() {
        // With nothing held, the call asks the system and the reply stays pending; granting and
        // then delivering a result under the activity's own request code completes it.
        val asked = activity.call(CALENDAR, "requestPermissions")
        assertFalse(asked.answered)
        assertEquals(listOf(READ_CALENDAR, WRITE_CALENDAR), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        grant(READ_CALENDAR, WRITE_CALENDAR)
        activity.onRequestPermissionsResult(activity.permissionRequestCode, arrayOf(READ_CALENDAR, WRITE_CALENDAR), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(true, asked.value)
        // Once both are held, another request answers true at once.
        assertEquals(true, activity.call(CALENDAR, "requestPermissions").value)
    }

    @Test
    fun requestPermissionsDeniedOrForeignCodeRepliesFalseOnce() {
        val asked = activity.call(CALENDAR, "requestPermissions")
        // Request code 1 belongs to someone else, so the pending reply is left alone.
        activity.onRequestPermissionsResult(1, arrayOf(READ_CALENDAR), intArrayOf(PERMISSION_GRANTED))
        assertFalse(asked.answered)
        // One denied permission out of two makes the answer false.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, arrayOf(READ_CALENDAR, WRITE_CALENDAR), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertEquals(false, asked.value)
        val again = activity.call(CALENDAR, "requestPermissions")
        // Empty result arrays, as Android delivers for an interrupted request, also answer false.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, emptyArray(), intArrayOf())
        assertEquals(false, again.value)
    }

    @Test
    fun listCalendarsKeepsWritableOnesVisibleFirstThenByName() {
        // Holidays has access level 200, below CAL_ACCESS_CONTRIBUTOR, so it is dropped. The rest
        // sort visible first (Team), then the hidden ones by name (Family before Work).
        addCalendar("Work", 0, 700)
        addCalendar("Holidays", 1, 200)
        addCalendar("Team", 1, 500)
        addCalendar("Family", 0, 800)
        grant(READ_CALENDAR, WRITE_CALENDAR)
        val calendars = activity.call(CALENDAR, "listCalendars").value as List<*>
        assertEquals(listOf("Team", "Family", "Work"), calendars.map { (it as Map<*, *>)["name"] })
        // Team was the third insert, so its id is 3, sent as a string.
        assertEquals(mapOf("id" to "3", "name" to "Team", "accountName" to "me@example.org", "ownerAccount" to "", "visible" to true, "writable" to true), calendars[0])
    }

    @Test
    fun createEventInsertsAndRepliesTheId() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        // createEvent replies the new row id as a Long.
        val id = activity.call(CALENDAR, "createEvent", event).value as Long
        assertEquals(mapOf("title" to "Run", "description" to "5 km", "dtstart" to 1_000L), eventRow(id))
    }

    @Test
    fun deleteEventRepliesRowsDeleted() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        val id = activity.call(CALENDAR, "createEvent", event).value as Long
        // The first delete removes one row; repeating it finds nothing and answers 0, not an
        // error.
        assertEquals(1, activity.call(CALENDAR, "deleteEvent", mapOf("eventId" to id)).value)
        assertNull(eventRow(id))
        assertEquals(0, activity.call(CALENDAR, "deleteEvent", mapOf("eventId" to id)).value)
    }

    @Test
    fun insertEventOpensTheCalendarAppsInsertScreen() {
        // This needs no permission: it answers true after starting the insert screen, and the
        // fields travel as intent extras, with the title trimmed and endTime as a long.
        assertEquals(true, activity.call(CALENDAR, "insertEvent", event).value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("android.intent.action.INSERT", intent.action)
        assertEquals(Events.CONTENT_URI, intent.data)
        assertEquals("Run", intent.getStringExtra("title"))
        assertEquals(2_000L, intent.getLongExtra("endTime", 0))
    }

    @Test
    fun insertEventDirectInsertsWithoutTheCalendarApp() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        // Unlike createEvent, the direct insert replies the id as a String.
        val id = activity.call(CALENDAR, "insertEventDirect", event).value as String
        assertEquals("Run", eventRow(id.toLong())!!["title"])
    }

    @Test
    fun updateEventDirectChangesTheEvent() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        val id = activity.call(CALENDAR, "createEvent", event).value as Long
        // The times are sent as Ints here. The description is not sent, and it reads back empty
        // afterwards, so fields left out of an update are cleared rather than kept.
        val update = mapOf("eventId" to id.toString(), "title" to "Swim", "beginTime" to 3_000, "endTime" to 4_000)
        assertEquals(true, activity.call(CALENDAR, "updateEventDirect", update).value)
        assertEquals(mapOf("title" to "Swim", "description" to "", "dtstart" to 3_000L), eventRow(id))
    }

    @Test
    fun deleteEventDirectDeletesTheEvent() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        val id = activity.call(CALENDAR, "createEvent", event).value as Long
        assertEquals(true, activity.call(CALENDAR, "deleteEventDirect", mapOf("eventId" to id)).value)
        assertNull(eventRow(id))
    }

    @Test
    fun withoutPermissionEachJobAnswersItsOwnWay() {
        // The calendar exists but no permission is held. Listing gives an empty list, createEvent
        // gives -1, deleteEvent 0 and deleteEventDirect false, and the two direct writes answer
        // with an error code.
        addCalendar("Work", 1, 700)
        assertEquals(emptyList<Any>(), activity.call(CALENDAR, "listCalendars").value)
        assertEquals(-1, activity.call(CALENDAR, "createEvent", event).value)
        assertEquals(0, activity.call(CALENDAR, "deleteEvent", mapOf("eventId" to 1)).value)
        assertEquals(false, activity.call(CALENDAR, "deleteEventDirect", mapOf("eventId" to 1)).value)
        assertEquals("calendar_permission_denied", activity.call(CALENDAR, "insertEventDirect", event).errorCode)
        assertEquals("calendar_permission_denied", activity.call(CALENDAR, "updateEventDirect", event + ("eventId" to 1)).errorCode)
    }

    @Test
    fun missingTimesIdsOrCalendarIdGiveTheFailureAnswer() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        // Malformed arguments get each job's usual failure value, never an error: no endTime gives
        // false, no calendarId or a non-map gives -1, and no eventId gives 0.
        assertEquals(false, activity.call(CALENDAR, "insertEvent", event - "endTime").value)
        assertEquals(-1, activity.call(CALENDAR, "createEvent", event - "calendarId").value)
        assertEquals(-1, activity.call(CALENDAR, "createEvent", "not a map").value)
        val noCalendar = activity.call(CALENDAR, "insertEventDirect", event - "calendarId")
        assertTrue(noCalendar.answered)
        assertNull(noCalendar.value)
        assertEquals(0, activity.call(CALENDAR, "deleteEvent", mapOf<String, Any>()).value)
        assertEquals(false, activity.call(CALENDAR, "deleteEventDirect", mapOf("eventId" to "x")).value)
        // event carries no eventId, and the next map has no endTime, so both updates answer false.
        assertEquals(false, activity.call(CALENDAR, "updateEventDirect", event).value)
        assertEquals(false, activity.call(CALENDAR, "updateEventDirect", mapOf("eventId" to 1, "beginTime" to 1)).value)
    }

    @Test
    fun blankTitlesFallBack() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        // A title of only spaces and a missing title each fall back to a fixed default, and the
        // direct insert and the insert screen use different defaults.
        val id = activity.call(CALENDAR, "createEvent", event + ("title" to "  ")).value as Long
        assertEquals("NLOCK", eventRow(id)!!["title"])
        activity.call(CALENDAR, "insertEvent", event - "title")
        assertEquals("EXAMPLEAPP", shadowOf(activity).nextStartedActivity.getStringExtra("title"))
    }

    @Test
    fun directUpdateAndDeleteOfAnUnknownIdAnswerFalse() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        // Id 99 was never created, so no row matches and both answer false rather than an error.
        assertEquals(false, activity.call(CALENDAR, "updateEventDirect", event + ("eventId" to 99)).value)
        assertEquals(false, activity.call(CALENDAR, "deleteEventDirect", mapOf("eventId" to 99)).value)
    }
}
