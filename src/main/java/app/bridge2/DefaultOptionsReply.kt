package app.bridge2

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCorePigeonUtils

/**
 * Pigeon reply for the default options read from the resources: a failure is sent as the
 * wrapped error, a success as a one-element list holding the options.
 */
class DefaultOptionsReply(
    val reply: BasicMessageChannel.Reply<Any?>,
    val kind: Int,
) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        val error = result.exceptionOrNull()
        if (error != null) {
            reply.reply(GeneratedAndroidFirebaseCorePigeonUtils.wrapError(error))
        } else {
            reply.reply(GeneratedAndroidFirebaseCorePigeonUtils.wrapResult(result.getOrNull()))
        }
    }
}
