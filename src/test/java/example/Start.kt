/*
 * Wires the calendar stub, the activity and the call helper together once and prints what the two
 * channels answer, asserting nothing.
 */
package example

import calendar.CalendarProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.nlock.app.CALENDAR
import pt.nlock.app.HEALTH
import pt.nlock.app.MainActivity
import pt.nlock.app.call

/**
 * The start: Robolectric plays the Android host, with the calendar provider stand-in
 * registered as a device provides it, and the Flutter stand-in plays the Dart side. It starts
 * MainActivity, sends one call on each of its two channels and prints each reply. Not a test: run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Done before the activity is built, so content calls on com.android.calendar reach the
        // in-memory stub.
        Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((channel, method) in listOf(CALENDAR to "hasPermissions", HEALTH to "isAvailable")) {
            val reply = activity.call(channel, method)
            // Prints the error code when the call failed and the value otherwise; a call that
            // never answered prints null.
            println("$channel $method -> ${reply.errorCode ?: reply.value}")
        }
    }
}
