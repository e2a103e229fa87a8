// Stand-in for the firebase_core Flutter plugin (io.flutter.plugins.firebase.core), whose Android
// code no registry serves: the plugin's application context, the custom auth domains, the
// conversion of an app for Dart, and the hand-over of a task's outcome to a Pigeon callback.
package io.flutter.plugins.firebase.core

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class FlutterFirebaseCorePlugin {
    @JvmField
    var context: Context? = null

    /** Converts options for Dart; fields Android does not know stay null. */
    fun firebaseOptionsToMap(options: FirebaseOptions): CoreFirebaseOptions {
        return CoreFirebaseOptions(
            apiKey = options.apiKey ?: "",
            appId = options.applicationId,
            messagingSenderId = options.gcmSenderId ?: "",
            projectId = options.projectId ?: "",
            databaseURL = options.databaseUrl,
            storageBucket = options.storageBucket,
            trackingId = options.gaTrackingId,
        )
    }

    /** The app, its options and every registered plugin's constants, for Dart. */
    fun firebaseAppToMap(firebaseApp: FirebaseApp): Task<CoreInitializeResponse> {
        val taskCompletionSource = TaskCompletionSource<CoreInitializeResponse>()
        FlutterFirebasePlugin.cachedThreadPool.execute {
            try {
                val response = CoreInitializeResponse(
                    name = firebaseApp.name,
                    options = firebaseOptionsToMap(firebaseApp.options),
                    isAutomaticDataCollectionEnabled = firebaseApp.isDataCollectionDefaultEnabled,
                    pluginConstants = Tasks.await(
                        FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(firebaseApp)
                    ),
                )
                taskCompletionSource.setResult(response)
            } catch (e: Exception) {
                taskCompletionSource.setException(e)
            }
        }
        return taskCompletionSource.task
    }

    companion object {
        /** Auth domains given at initializeApp, by app name. */
        @JvmField
        val customAuthDomain: MutableMap<String, String> = HashMap()

        /** Passes the task's value, or its exception, to the callback once the task completes. */
        @JvmStatic
        fun <T> listenToResponse(taskCompletionSource: TaskCompletionSource<T>, callback: (Result<T>) -> Unit) {
            taskCompletionSource.task.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    callback(Result.success(task.result))
                } else {
                    val exception = task.exception
                    callback(Result.failure(FlutterError("firebase_core", exception?.message, null)))
                }
            }
        }
    }
}
