/*
 * Queries the calendar provider for the calendars the user may add events to and returns each as a
 * string-keyed map. A null cursor gives an empty list, and use closes the cursor whether the loop
 * finishes or throws.
 */
package pt.nlock.app

import android.content.Context
import android.provider.CalendarContract.Calendars

class CalendarAdapter(private val context: Context) {
    /** The writable calendars, visible ones first, then by display name. */
    fun listCalendars(): List<Map<String, Any?>> {
        // The order of this array is what getLong(0), getInt(5) and the other reads below rely on,
        // so reordering it means changing those indexes.
        val projection = arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.OWNER_ACCOUNT, Calendars.VISIBLE, Calendars.CALENDAR_ACCESS_LEVEL)
        val cursor = context.contentResolver.query(Calendars.CONTENT_URI, projection, null, null, "visible DESC, calendar_displayName ASC") ?: return emptyList()
        return cursor.use {
            val calendars = mutableListOf<Map<String, Any?>>()
            while (it.moveToNext()) {
                // Access level 500 (contributor) and above allows writing events.
                if (it.getInt(5) < Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                calendars += mapOf(
                    "id" to it.getLong(0).toString(),
                    "name" to it.getString(1).orEmpty(),
                    "accountName" to it.getString(2).orEmpty(),
                    "ownerAccount" to it.getString(3).orEmpty(),
                    "visible" to (it.getInt(4) == 1),
                    "writable" to true
                )
            }
            calendars
        }
    }
}
