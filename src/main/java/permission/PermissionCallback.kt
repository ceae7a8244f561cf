/*
 * A fun interface, so a Kotlin lambda can serve as the callback.
 */
package permission

/** Receives the answer to one permission request. */
fun interface PermissionCallback {
    fun onResult(granted: Boolean)
}
