// Stand-in for the firebase_messaging Flutter plugin (io.flutter.plugins.firebase.messaging), whose
// Android code no registry serves: the application context the plugin's static parts use.
package io.flutter.plugins.firebase.messaging;

import android.content.Context;

public class ContextHolder {
    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
