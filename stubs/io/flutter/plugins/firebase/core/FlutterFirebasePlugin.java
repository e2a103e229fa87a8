// Stand-in for the firebase_core Flutter plugin (io.flutter.plugins.firebase.core), whose Android
// code no registry serves: the interface every FlutterFire plugin implements, and the shared pool
// the plugins run their work on.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface FlutterFirebasePlugin {
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    Task<Map<String, Object>> getPluginConstantsForFirebaseApp(FirebaseApp firebaseApp);

    Task<Void> didReinitializeFirebaseCore();
}
