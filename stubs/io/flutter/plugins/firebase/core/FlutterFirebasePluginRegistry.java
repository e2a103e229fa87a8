// Stand-in for the firebase_core Flutter plugin (io.flutter.plugins.firebase.core): the registry
// of FlutterFire plugins, asked for their constants when an app is initialized.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FlutterFirebasePluginRegistry {
    private static final Map<String, FlutterFirebasePlugin> registeredPlugins = new WeakHashMap<>();

    /** The constants of every registered plugin for this app, keyed by the plugin's channel name. */
    public static Task<Map<String, Object>> getPluginConstantsForFirebaseApp(FirebaseApp firebaseApp) {
        TaskCompletionSource<Map<String, Object>> taskCompletionSource = new TaskCompletionSource<>();
        FlutterFirebasePlugin.cachedThreadPool.execute(() -> collectPluginConstants(firebaseApp, taskCompletionSource));
        return taskCompletionSource.getTask();
    }

    /** Asks every registered plugin for its constants for this app and answers the source. */
    public static void collectPluginConstants(FirebaseApp firebaseApp,
            TaskCompletionSource<Map<String, Object>> taskCompletionSource) {
        Map<String, Object> pluginConstants = new HashMap<>();
        try {
            for (Map.Entry<String, FlutterFirebasePlugin> entry : registeredPlugins.entrySet()) {
                pluginConstants.put(entry.getKey(),
                        Tasks.await(entry.getValue().getPluginConstantsForFirebaseApp(firebaseApp)));
            }
            taskCompletionSource.setResult(pluginConstants);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }

    /** Tells every registered plugin that Firebase was initialized again and answers the source. */
    public static void didReinitializeFirebaseCore(TaskCompletionSource<Void> taskCompletionSource) {
        try {
            for (FlutterFirebasePlugin plugin : registeredPlugins.values()) {
                Tasks.await(plugin.didReinitializeFirebaseCore());
            }
            taskCompletionSource.setResult(null);
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
    }
}
