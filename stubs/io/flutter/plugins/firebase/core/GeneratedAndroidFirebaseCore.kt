// Stand-in for the firebase_core Flutter plugin's Pigeon messages (io.flutter.plugins.firebase.core,
// GeneratedAndroidFirebaseCore.g.kt), whose Android code no registry serves: the option and
// response records exchanged with Dart, the error class and the error reply.
package io.flutter.plugins.firebase.core

import android.util.Log

/** Error with a code, a message and details, as the Dart side receives it. */
class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable()

object GeneratedAndroidFirebaseCorePigeonUtils {
    fun wrapResult(result: Any?): List<Any?> {
        return listOf(result)
    }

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
}

/** The options of a Firebase app as Dart sends and receives them. */
data class CoreFirebaseOptions(
    val apiKey: String,
    val appId: String,
    val messagingSenderId: String,
    val projectId: String,
    val authDomain: String? = null,
    val databaseURL: String? = null,
    val storageBucket: String? = null,
    val trackingId: String? = null,
)

/** An initialized app as Dart receives it. */
data class CoreInitializeResponse(
    val name: String,
    val options: CoreFirebaseOptions,
    val isAutomaticDataCollectionEnabled: Boolean? = null,
    val pluginConstants: Map<String?, Any?>,
)
