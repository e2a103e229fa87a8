package app.bridge

import com.google.android.gms.tasks.TaskCompletionSource

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.core.CoreFirebaseOptions
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

/**
 * Message handler bound to a specific [FlutterFirebaseCorePlugin] instance and a
 * [kind] discriminator that selects which call it services:
 *
 * - kind == 0 — reads a name and an enabled flag and runs [AppFlagRunnable].
 * - any other kind — reads an app name and [CoreFirebaseOptions] and runs
 *   [AppInitRunnable].
 *
 * The work runs on the plugin's cached thread pool; the reply is sent once
 * the task completes.
 */
class FirebaseInitHandler(
    val owner: FlutterFirebaseCorePlugin,
    val kind: Int,
) : BasicMessageChannel.MessageHandler<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // kind is fixed at construction and decides how the message list is read; the two branches
        // expect different element types at index 1.
        when (kind) {
            0 -> {
                // A message that is not a list of at least two elements, or has other element
                // types, throws here before any reply is sent.
                val messageList = message as List<Any?>
                val appName = messageList[0] as String
                val enabled = messageList[1] as Boolean
                val callback = InitReply(reply, 0)
                val taskCompletionSource = TaskCompletionSource<Any?>()
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    AppFlagRunnable(appName, enabled, taskCompletionSource, 0)
                )
                // The listener is attached after the work is queued; a Task still notifies
                // listeners added after it has completed, so a fast task is not missed.
                FlutterFirebaseCorePlugin.listenToResponse(taskCompletionSource, callback)
            }
            else -> {
                val messageList = message as List<Any?>
                val appName = messageList[0] as String
                val options = messageList[1] as CoreFirebaseOptions
                val callback = InitReply(reply, 1)
                val taskCompletionSource = TaskCompletionSource<Any?>()
                // The host's context is read here on the calling thread, then handed to the pool
                // task.
                val context = owner.context
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    AppInitRunnable(context, options, appName, taskCompletionSource, owner)
                )
                FlutterFirebaseCorePlugin.listenToResponse(taskCompletionSource, callback)
            }
        }
    }
}
