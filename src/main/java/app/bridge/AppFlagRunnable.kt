package app.bridge

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

/**
 * Sets a flag of the named Firebase app on the plugin's pool: [kind] 0 sets automatic data
 * collection, any other kind automatic resource management. The source gets Unit, or the
 * exception.
 */
class AppFlagRunnable(
    val appName: String,
    val enabled: Boolean,
    val taskCompletionSource: TaskCompletionSource<Any?>,
    val kind: Int,
) : Runnable {

    override fun run() {
        try {
            val firebaseApp = FirebaseApp.getInstance(appName)
            if (kind == 0) {
                firebaseApp.setDataCollectionDefaultEnabled(enabled)
            } else {
                firebaseApp.setAutomaticResourceManagementEnabled(enabled)
            }
            taskCompletionSource.setResult(Unit)
        } catch (e: Exception) {
            taskCompletionSource.setException(e)
        }
    }
}
