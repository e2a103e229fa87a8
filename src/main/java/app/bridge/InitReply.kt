package app.bridge

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCorePigeonUtils

/**
 * Pigeon reply for the app calls. A failure is sent as the wrapped error. On success, [kind] 0
 * (a call with no value) sends a single null and any other kind sends the task's value.
 */
class InitReply(
    val reply: BasicMessageChannel.Reply<Any?>,
    val kind: Int,
) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        val error = result.exceptionOrNull()
        if (error != null) {
            reply.reply(GeneratedAndroidFirebaseCorePigeonUtils.wrapError(error))
        } else if (kind == 0) {
            reply.reply(GeneratedAndroidFirebaseCorePigeonUtils.wrapResult(null))
        } else {
            reply.reply(GeneratedAndroidFirebaseCorePigeonUtils.wrapResult(result.getOrNull()))
        }
    }
}
