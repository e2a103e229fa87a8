// Stand-in for the wakelock_plus Flutter plugin's Pigeon messages (dev.fluttercommunity.plus.wakelock,
// WakelockPlusMessages.g.kt), whose Android code no registry serves: the toggle message, the
// host API, the error class and the error reply.
package dev.fluttercommunity.plus.wakelock

import android.util.Log

/** Error with a code, a message and details, as the Dart side receives it. */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable()

fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
        listOf(exception.code, exception.message, exception.details)
    } else {
        listOf(
            exception.javaClass.simpleName,
            exception.toString(),
            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
        )
    }
}

/** The message that turns the wake lock on or off. */
class ToggleMessage

interface WakelockPlusApi {
    fun toggle(msg: ToggleMessage)
}
