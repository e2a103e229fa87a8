package app.bridge

import android.content.Context
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseOptions
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin

/**
 * Reads the default Firebase options from the app's resources on the plugin's pool. The source
 * gets them as Dart reads them, null when the resources hold none, or the exception.
 */
class GetDefaultOptionsTask(
    val context: Context?,
    val owner: FlutterFirebaseCorePlugin,
    val taskCompletionSource: TaskCompletionSource<Any?>,
    kind: Int,
) : Runnable {

    override fun run() {
        try {
            val options = FirebaseOptions.fromResource(context!!)
            if (options == null) {
                taskCompletionSource.setResult(null)
                return
            }
            taskCompletionSource.setResult(owner.firebaseOptionsToMap(options))
        } catch (e: Exception) {
            taskCompletionSource.setException(e)
        }
    }
}
