/*
 * Serves two jobs from one class, and the kind field picks which one run performs. Kinds 0 to 3
 * read the first value of one preference from the DataStore and place it in a shared Ref.ObjectRef
 * that the caller reads afterwards. Any other kind checks Health Connect permissions and answers
 * through a Flutter MethodChannel.Result. That answer comes either at once or later through a
 * callback left on MainActivity. The untyped fields hold different objects in each mode and are
 * cast back inside the method for that mode.
 */
package app.health2

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.health.connect.client.HealthConnectClient
import flow.OwnedDataFlow
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import permission.PermissionCallback
import pt.nlock.app.MainActivity

/**
 * holder is the permission Set in request mode and the result Ref in read mode, and owner is
 * either the activity or the ContextHolder.
 */
class HealthPermissionRequester private constructor(private val kind: Int, private val provider: Any?, private val label: Any?, private val callback: Any?, private val owner: Any?, private val holder: Any?) {
  constructor(provider: HealthConnectClient, permissions: Set<String>, callback: MethodChannel.Result, activity: MainActivity) : this(4, provider, null, callback, activity, permissions)

  /**
   * kind must be 0 to 3 here, because any other value sends run down the permission path, which
   * casts these fields as Health Connect values.
   */
  constructor(label: String, owner: ContextHolder, holder: Ref.ObjectRef<Any?>, kind: Int) : this(kind, null, label, null, owner, holder)

  suspend fun run() {
    when(this.kind) {
      0, 1, 2, 3 -> this.readInto()
      else -> this.requestPermissions()
    }
  }

  private suspend fun readInto() {
    val context = (this.owner as ContextHolder).context
    val mapped = DataStoreProvider.get(context).data
    // The key type follows kind: 0 is Boolean, 2 is Long, and 1 and 3 are String.
    val key = when(this.kind) {
      0 -> booleanPreferencesKey(this.label as String)
      1 -> stringPreferencesKey(this.label as String)
      2 -> longPreferencesKey(this.label as String)
      else -> stringPreferencesKey(this.label as String)
    }
    val value =
      when(this.kind) {
        0 -> KeyedDataFlow(mapped, key, 0)
        1 -> OwnedDataFlow(mapped, key, this.owner as ContextHolder)
        2 -> KeyedDataFlow(mapped, key, 1)
        else -> KeyedDataFlow(mapped, key, 2)
      }
    (this.holder as Ref.ObjectRef<Any?>).element = value.first()
  }

  private suspend fun requestPermissions() {
    val permissions = this.holder as Set<String>
    val callback = this.callback as MethodChannel.Result
    val activity = this.owner as MainActivity
    try {
      val existing = (this.provider as HealthConnectClient).permissionController.getGrantedPermissions()
      // If every requested permission is already granted, the caller gets true at once and no
      // dialog is shown.
      if(existing.containsAll(permissions)) {
        callback.success(true)
        return
      } else if(activity.healthPermissionCallback != null) {
        callback.error("permission_request_active", "Health permission request already active.", null)
      } else {
        // The reply is deferred, and success is sent only when the activity invokes this stored
        // callback with the grant result.
        activity.healthPermissionCallback = PermissionCallback { granted -> callback.success(granted) }
        activity.supportedMetricTypes = permissions
        // If the launcher is null, the !! throws and the catch below sends the error.
        activity.permissionLauncher!!.launch(permissions)
        return
      }
    } catch(ex: Throwable) {
      // Any failure, such as getGrantedPermissions throwing, becomes an error reply that carries
      // the exception message.
      callback.error("health_connect_authorization_failed", ex.message, null)
    }
  }
}
