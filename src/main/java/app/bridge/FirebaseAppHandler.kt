package app.bridge

import app.tasks.TypedTask

import app.bridge.GetDefaultOptionsTask

import com.google.android.gms.tasks.TaskCompletionSource

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

/**
 * Message handler bound to a [FlutterFirebaseCorePlugin]; [kind] 0 reads an app name
 * and runs [TypedTask], any other kind runs [GetDefaultOptionsTask]. Both run
 * on the plugin's cached thread pool and reply once the task completes.
 */
class FirebaseAppHandler(
    val owner: FlutterFirebaseCorePlugin,
    val kind: Int,
) : BasicMessageChannel.MessageHandler<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            0 -> {
                // Only the first element is read; extra elements are ignored, and a non-list or
                // empty message throws before any reply.
                val appName = (message as List<Any?>)[0] as String
                val callback = InitReply(reply, 0)
                val taskCompletionSource = TaskCompletionSource<Any?>()
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    TypedTask(appName, 1, taskCompletionSource)
                )
                // Attaching after execute is fine: a Task calls listeners added after completion
                // too.
                FlutterFirebaseCorePlugin.listenToResponse(taskCompletionSource, callback)
            }
            else -> {
                // This branch reads nothing from the message, so any payload, including null, is
                // accepted.
                val callback = InitReply(reply, 1)
                val taskCompletionSource = TaskCompletionSource<Any?>()
                val context = owner.context
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    GetDefaultOptionsTask(context, owner, taskCompletionSource, 1)
                )
                FlutterFirebaseCorePlugin.listenToResponse(taskCompletionSource, callback)
            }
        }
    }
}
