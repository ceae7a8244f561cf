/*
 * Answers Flutter method-channel calls for Health Connect or for the device calendar, picking the
 * set by the channel number given at construction, and also takes the result of the health
 * permission launcher. Health calls that read data or ask for authorization only parse arguments
 * and launch a coroutine on the activity's scope, passing it the MethodChannel.Result, so their
 * reply comes later from that work. Calendar calls go straight to the ContentResolver or an intent
 * and mostly reply before returning. requestPermissions instead parks its reply in the activity's
 * permissionCallback until the permission outcome arrives. The handler shares
 * healthPermissionCallback, supportedMetricTypes and permissionCallback with MainActivity.
 */
package app.health;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.WeightRecord;

import app.activities.ImportedActivitiesFetcher;
import app.health2.HealthPermissionRequester;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import permission.PermissionCallback;
import pt.nlock.app.MainActivity;

/**
 * Serves two method channels: channel 1 handles calendar calls, any other value handles health calls.
 * Also receives the result of the health permission request.
 */
public final class CalendarHealthChannelHandler implements ActivityResultCallback, MethodChannel.MethodCallHandler {
    /**
     * Supplies the coroutine scope, argument helpers, permission checks and callback fields that
     * every branch reads or writes.
     */
    public final MainActivity activity;
    /**
     * 1 routes to the calendar methods; any other value routes to the health methods, because the
     * health branch is the switch default.
     */
    public final int channel;

    public CalendarHealthChannelHandler(MainActivity mainActivity, int channel) {
        this.channel = channel;
        this.activity = mainActivity;
    }

    /**
     * Receives the set of granted Health Connect permissions, tells the pending callback whether
     * it covers the activity's supportedMetricTypes, then resets that shared state.
     */
    @Override
    public void onActivityResult(Object obj) {
        Set grantedPermissions = (Set) obj;

        // containsAll on an empty supportedMetricTypes is true, so with nothing recorded the
        // callback gets true. If A and B were recorded and only A was granted, the result is
        // false.
        boolean allGranted = grantedPermissions.containsAll(this.activity.supportedMetricTypes);
        PermissionCallback callback = this.activity.healthPermissionCallback;
        if (callback != null) {
            callback.onResult(allGranted);
        }
        // Cleared after one reply, so a later launcher result cannot invoke the same callback
        // again.
        this.activity.healthPermissionCallback = null;

        // Reset to empty so the next authorization request starts with no recorded types.
        this.activity.supportedMetricTypes = SetsKt.emptySet();
    }

    /**
     * Dispatches on call.method's hashCode and confirms each case with equals. A name that matches
     * no case, or that shares a hash but differs, breaks out to notImplemented for its channel.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Reply flag for the delete and update branches: it starts false and becomes true only
        // when the resolver reports at least one affected row.
        boolean success = false;
        // Reply for health reads without a client and for listCalendars without permission.
        List emptyList = CollectionsKt.emptyList();
        switch (this.channel) {
            default:
                MainActivity mainActivity = this.activity;
                // The fetch and authorization branches launch on this scope and return at once,
                // leaving the reply to the launched work.
                CoroutineScope scope = mainActivity.scope;

                Object arguments = call.arguments;
                String method = call.method;
                switch (method.hashCode()) {
                    case -1870181156:

                        if (!method.equals("openSourceApp")) break;

                        // A blank package name, empty or whitespace only, replies false without
                        // querying the package manager.
                        String packageName = MainActivity.getString(arguments, "packageName");
                        if (StringsKt.isBlank(packageName)) {
                            result.success(false);
                            return;
                        }
                        // The lookup returns null when the package is not installed or has no
                        // launcher entry; that path also replies false.
                        Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntentForPackage != null) {
                            try {
                                // The other app opens in its own task.
                                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainActivity.startActivity(launchIntentForPackage);
                                result.success(true);
                                return;
                            } catch (Throwable unused) {
                                result.success(false);
                                return;
                            }
                        }

                        result.success(false);

                        return;
                    case -593843217:

                        if (!method.equals("fetchSamples")) break;

                        // With no Health Connect client the reply is an empty list rather than an
                        // error.
                        final HealthConnectClient healthClient = mainActivity.createHealthClient();
                        if (healthClient == null) {
                            result.success(emptyList);
                            return;
                        }
                        // Metric type names as parsed by MainActivity; they go unchanged to the
                        // reading coroutine.
                        Set types = MainActivity.getMetricTypes(arguments);
                        Instant start = MainActivity.parseInstant(arguments, "start");
                        if (start == null) {
                            // An omitted start defaults to 2592000 seconds before now, which is 30
                            // days (2592000 / 86400).
                            start = Instant.now().minusSeconds(2592000L);
                        }
                        Instant end = MainActivity.parseInstant(arguments, "end");
                        if (end == null) {
                            // An omitted end means now. Start and end are defaulted separately and
                            // are not compared here.
                            end = Instant.now();
                        }

                        // ReadSamplesCoroutine receives result, so this branch returns without
                        // replying itself.
                        ReadSamplesCoroutine samples = new ReadSamplesCoroutine(types, mainActivity, healthClient, start, end, result);
                        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> samples.invoke(continuation));


                        return;
                    case 444517567:
                        if (!method.equals("isAvailable")) {
                            break;
                        } else {
                            // Only SDK_AVAILABLE counts as available. Every other status replies
                            // false.
                            boolean available = HealthConnectClient.getSdkStatus(mainActivity, "com.google.android.apps.healthdata") == HealthConnectClient.SDK_AVAILABLE;

                            result.success(available);
                            return;
                        }
                    case 1342150251:

                        if (method.equals("fetchImportedActivities")) {

                            // Uses the same client check, 30-day default window and launch pattern
                            // as fetchSamples, but reads no metric types.
                            HealthConnectClient activitiesClient = mainActivity.createHealthClient();
                            if (activitiesClient == null) {
                                result.success(emptyList);
                                return;
                            }
                            Instant activitiesStart = MainActivity.parseInstant(arguments, "start");
                            if (activitiesStart == null) {
                                activitiesStart = Instant.now().minusSeconds(2592000L);
                            }
                            Instant activitiesEnd = MainActivity.parseInstant(arguments, "end");
                            if (activitiesEnd == null) {
                                activitiesEnd = Instant.now();
                            }


                            // The fetcher is given result and the activity, and the branch returns
                            // without a reply of its own.
                            ImportedActivitiesFetcher fetcher = new ImportedActivitiesFetcher(activitiesClient, activitiesStart, activitiesEnd, result, mainActivity);
                            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> fetcher.invoke(continuation));


                            return;
                        }
                        break;
                    case 2113338922:
                        if (!method.equals("requestAuthorization")) {
                            break;
                        } else {
                            // No client replies false, the same reply as a request in which no
                            // known type appears.
                            final HealthConnectClient authClient = mainActivity.createHealthClient();
                            if (authClient == null) {
                                result.success(false);
                                return;
                            }
                            Set metricTypes = MainActivity.getMetricTypes(arguments);

                            // No types requested means all supported types
                            Set requestedTypes = metricTypes.isEmpty() ? SetsKt.setOf(new String[]{"activity_sessions", "steps", "distance", "active_calories", "weight", "sleep"}) : metricTypes;

                            // Insertion-ordered set of read permissions. Each known type name adds
                            // one entry and other names are ignored, so a request for "steps" and
                            // "heart" yields only the StepsRecord read permission.
                            LinkedHashSet permissions = new LinkedHashSet();
                            if (requestedTypes.contains("activity_sessions")) {
                                permissions.add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(ExerciseSessionRecord.class)));
                            }
                            if (requestedTypes.contains("steps")) {
                                permissions.add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(StepsRecord.class)));
                            }
                            if (requestedTypes.contains("distance")) {
                                permissions.add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(DistanceRecord.class)));
                            }
                            if (requestedTypes.contains("active_calories")) {
                                permissions.add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(ActiveCaloriesBurnedRecord.class)));
                            }
                            if (requestedTypes.contains("weight")) {
                                permissions.add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(WeightRecord.class)));
                            }
                            if (requestedTypes.contains("sleep")) {
                                permissions.add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(SleepSessionRecord.class)));
                            }

                            // Reached only when every requested name is unknown, for example just
                            // "heart". An empty request never gets here because it expands to all
                            // six types.
                            if (permissions.isEmpty()) {
                                result.success(false);
                                return;
                            }


                            // The requester takes the permission set and result, and this branch
                            // returns without replying.
                            HealthPermissionRequester requester = new HealthPermissionRequester(authClient, permissions, result, mainActivity);
                            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> requester.run(continuation));


                            return;
                        }
                }
                // Every health method name that breaks out of the inner switch ends here.
                result.notImplemented();
                return;
            case 1:
                MainActivity calendarActivity = this.activity;

                Object calendarArguments = call.arguments;
                String calendarMethod = call.method;
                switch (calendarMethod.hashCode()) {
                    case -234448776:
                        if (!calendarMethod.equals("deleteEventDirect")) break;
                        // Missing calendar permission makes delete reply false, where update and
                        // insertEventDirect reply with an error instead.
                        if (!calendarActivity.hasCalendarPermissions()) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        // A missing eventId also replies false.
                        Long deleteEventId = MainActivity.getLong(calendarArguments, "eventId");
                        if (deleteEventId == null) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        // Appending the id to the events URI limits the delete to that one event
                        // id.
                        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, deleteEventId.longValue());
                        int deletedRows = calendarActivity.getContentResolver().delete(deleteUri, null, null);
                        if (deletedRows > 0) {
                            success = true;
                        }
                        result.success(success);

                        return;
                    case -1472174438:
                        if (!calendarMethod.equals("updateEventDirect")) break;
                        if (!calendarActivity.hasCalendarPermissions()) {
                            // Update reports missing permission as the calendar_permission_denied
                            // error rather than a false reply.
                            result.error("calendar_permission_denied", "Calendar permissions are missing.", null);
                            return;
                        }
                        Long updateEventId = MainActivity.getLong(calendarArguments, "eventId");
                        // Builds the event columns from the arguments. If either these values or
                        // eventId is null, the reply is false.
                        ContentValues updateValues = MainActivity.buildCalendarEventValues(calendarArguments, false);
                        if (updateEventId != null && updateValues != null) {
                            Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, updateEventId.longValue());
                            int updatedRows = calendarActivity.getContentResolver().update(updateUri, updateValues, null, null);
                            // Zero updated rows, for example an id that no longer exists, replies
                            // false.
                            if (updatedRows > 0) {
                                success = true;
                            }
                            result.success(success);
                            return;
                        }
                        result.success(Boolean.FALSE);

                        return;
                    case -127104159:
                        if (!calendarMethod.equals("insertEvent")) break;
                        // No calendar permission check here: the event is only proposed to the
                        // calendar app through an intent.
                        String title = MainActivity.getString(calendarArguments, "title");
                        if (StringsKt.isBlank(title)) {
                            // Fallback title used when the given title fails the isBlank check.
                            title = "EXAMPLEAPP";
                        }
                        String description = MainActivity.getString(calendarArguments, "description");
                        Long beginTime = MainActivity.getLong(calendarArguments, "beginTime");
                        Long endTime = MainActivity.getLong(calendarArguments, "endTime");
                        // Both times are required. If either is missing, the reply is false and no
                        // intent is sent.
                        if (beginTime != null && endTime != null) {
                            // Let the user confirm the event in the calendar app
                            Intent insertIntent = new Intent("android.intent.action.INSERT")
                                    .setData(CalendarContract.Events.CONTENT_URI).putExtra("title", title)
                                    .putExtra("description", description).putExtra("beginTime", beginTime.longValue())
                                    .putExtra("endTime", endTime.longValue());
                            try {
                                calendarActivity.startActivity(insertIntent);
                                // TRUE only means the calendar app was opened, not that the user
                                // saved the event.
                                result.success(Boolean.TRUE);
                                return;
                            } catch (ActivityNotFoundException e) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                        }
                        result.success(Boolean.FALSE);

                        return;
                    case 1032406410:
                        if (!calendarMethod.equals("hasPermissions")) break;

                        boolean hasPermissions = calendarActivity.hasCalendarPermissions();

                        result.success(hasPermissions);
                        return;
                    case 1669188213:
                        if (!calendarMethod.equals("requestPermissions")) break;
                        // If the permissions are already granted, the reply is true at once,
                        // without prompting.
                        if (calendarActivity.hasCalendarPermissions()) {
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // Only one calendar permission request may be pending. A second call gets
                        // calendar_permission_active while the first still waits.
                        if (calendarActivity.permissionCallback != null) {
                            result.error("calendar_permission_active", "Calendar permission request already active.", null);
                            return;
                        } else {
                            // The reply is deferred: the stored callback answers result when the
                            // permission outcome is handed to it, and this branch returns with no
                            // reply.
                            calendarActivity.permissionCallback = granted -> result.success(granted);
                            // Read and write are requested together, tagged with the activity's
                            // permissionRequestCode.
                            ActivityCompat.requestPermissions(calendarActivity, new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"}, calendarActivity.permissionRequestCode);
                            return;
                        }
                    case 2128299690:
                        if (!calendarMethod.equals("insertEventDirect")) break;
                        if (!calendarActivity.hasCalendarPermissions()) {
                            result.error("calendar_permission_denied", "Calendar permissions are missing.", null);
                            return;
                        }
                        ContentValues insertValues = MainActivity.buildCalendarEventValues(calendarArguments, true);
                        // A null from buildCalendarEventValues replies null, the same reply as an
                        // insert that returns no URI.
                        if (insertValues == null) {
                            result.success(null);
                            return;
                        }
                        // The reply is the new event's id, taken from the inserted URI's last path
                        // segment (an inserted URI ending in /events/42 gives "42"), or null when
                        // the provider returns no URI.
                        Uri insertedUri = calendarActivity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, insertValues);
                        String lastPathSegment = insertedUri != null ? insertedUri.getLastPathSegment() : null;

                        result.success(lastPathSegment);
                        return;
                    case -1994805769:
                        if (!calendarMethod.equals("listCalendars")) break;
                        if (!calendarActivity.hasCalendarPermissions()) {
                            result.success(emptyList);
                            return;
                        }
                        // Each column index is looked up by name below, so the order of this
                        // projection is free.
                        String[] projection = {"_id", "calendar_displayName", "account_name", "ownerAccount", "visible", "calendar_access_level"};
                        ArrayList calendars = new ArrayList();
                        // Visible calendars sort first, then by display name ascending. A null
                        // cursor leaves the list empty.
                        Cursor cursor = calendarActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, "visible DESC, calendar_displayName ASC");
                        if (cursor != null) {
                            try {
                                // getColumnIndexOrThrow throws when a column is absent, and that
                                // throw goes through the catch below.
                                int idColumn = cursor.getColumnIndexOrThrow("_id");
                                int nameColumn = cursor.getColumnIndexOrThrow("calendar_displayName");
                                int accountNameColumn = cursor.getColumnIndexOrThrow("account_name");
                                int ownerAccountColumn = cursor.getColumnIndexOrThrow("ownerAccount");
                                int visibleColumn = cursor.getColumnIndexOrThrow("visible");
                                int accessLevelColumn = cursor.getColumnIndexOrThrow("calendar_access_level");
                                while (cursor.moveToNext()) {
                                    int accessLevel = cursor.getInt(accessLevelColumn);
                                    Pair[] pairs = new Pair[6];
                                    long id = cursor.getLong(idColumn);
                                    pairs[0] = new Pair("id", String.valueOf(id));
                                    String displayName = cursor.getString(nameColumn);
                                    // Null text columns become empty strings, so every row map
                                    // holds a String for these keys.
                                    if (displayName == null) {
                                        displayName = "";
                                    }
                                    pairs[1] = new Pair("name", displayName);
                                    String accountName = cursor.getString(accountNameColumn);
                                    if (accountName == null) {
                                        accountName = "";
                                    }
                                    pairs[2] = new Pair("accountName", accountName);
                                    String ownerAccount = cursor.getString(ownerAccountColumn);
                                    if (ownerAccount == null) {
                                        ownerAccount = "";
                                    }
                                    pairs[3] = new Pair("ownerAccount", ownerAccount);
                                    // visible is true only when the stored value is exactly 1.
                                    pairs[4] = new Pair("visible", cursor.getInt(visibleColumn) == 1);
                                    // Contributor access and above allows writing events
                                    pairs[5] = new Pair("writable", accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
                                    Map row = MapsKt.mapOf(pairs);
                                    calendars.add(row);
                                }
                            } catch (Throwable e) {
                                // The error is rethrown after the cursor and the error are handed
                                // to CloseableKt.closeFinally, so no reply is sent on this path.
                                try {
                                    throw e;
                                } finally {
                                    CloseableKt.closeFinally(cursor, e);
                                }
                            }
                            // The normal path closes the cursor here; the exception path closes it
                            // through closeFinally.
                            cursor.close();
                        }
                        // Only calendars marked writable are returned, in cursor order; read-only
                        // ones are dropped.
                        ArrayList writableCalendars = new ArrayList();
                        for (Object calendar : calendars) {
                            if (Intrinsics.areEqual(((Map) calendar).get("writable"), Boolean.TRUE)) {
                                writableCalendars.add(calendar);
                            }
                        }

                        result.success(writableCalendars);
                        return;
                }
                // Unknown calendar method names end here.
                result.notImplemented();
                return;
        }
    }
}
