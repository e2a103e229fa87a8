package app.bridge

import android.content.Context
import android.os.Looper
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import io.flutter.plugins.firebase.core.CoreFirebaseOptions
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin

/**
 * Initializes the named Firebase app with the options Dart sent, on the plugin's pool. The
 * source gets the app as Dart reads it, or the exception.
 */
class AppInitRunnable(
    val context: Context?,
    val options: CoreFirebaseOptions,
    val appName: String,
    val taskCompletionSource: TaskCompletionSource<Any?>,
    val owner: FlutterFirebaseCorePlugin,
) : Runnable {

    override fun run() {
        try {
            val firebaseOptions = FirebaseOptions.Builder()
                .setApiKey(options.apiKey)
                .setApplicationId(options.appId)
                .setDatabaseUrl(options.databaseURL)
                .setGcmSenderId(options.messagingSenderId)
                .setProjectId(options.projectId)
                .setStorageBucket(options.storageBucket)
                .setGaTrackingId(options.trackingId)
                .build()
            // Some Firebase SDKs create Handlers while initializing; a pool thread has no Looper
            // until one is prepared, and a second prepare throws.
            try {
                Looper.prepare()
            } catch (e: Exception) {
            }
            val authDomain = options.authDomain
            if (authDomain != null) {
                FlutterFirebaseCorePlugin.customAuthDomain[appName] = authDomain
            }
            val firebaseApp = FirebaseApp.initializeApp(context!!, firebaseOptions, appName)
            taskCompletionSource.setResult(Tasks.await(owner.firebaseAppToMap(firebaseApp)))
        } catch (e: Exception) {
            taskCompletionSource.setException(e)
        }
    }
}
