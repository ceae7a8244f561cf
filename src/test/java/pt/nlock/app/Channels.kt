/*
 * Plays the Dart side of MainActivity's channels: call posts a MethodCall on the engine's
 * messenger and pumps the main looper until the Reply it passed records an answer.
 */
package pt.nlock.app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

const val CALENDAR = "nlock/device_calendar"
const val HEALTH = "nlock/health_sync/health_connect"

/** What the Dart side reads back from one call. */
class Reply : MethodChannel.Result {
    /**
     * All three outcomes set this, so call stops polling on an error or notImplemented too; tests
     * read it as false to see a call still waiting on the user.
     */
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { answered = true; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answered = true; this.errorCode = errorCode }
    override fun notImplemented() { answered = true; notImplemented = true }
}

/**
 * Sends a call on a channel as the Dart side does and runs the main looper until the reply comes,
 * for at most a second: Health Connect answers on a background thread, and some calls wait for the user.
 */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
    // 100 rounds with a 10 ms sleep bound the wait near one second; a call that never answers
    // returns its unanswered Reply rather than failing.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (reply.answered) return reply
        Thread.sleep(10)
    }
    return reply
}
