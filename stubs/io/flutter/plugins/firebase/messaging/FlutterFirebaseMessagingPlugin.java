// Stand-in for the firebase_messaging Flutter plugin (io.flutter.plugins.firebase.messaging), whose
// Android code no registry serves: the plugin's channel, activity and initial-message state, and
// the notification permission check. No message ever arrives: nothing reaches Google's servers.
package io.flutter.plugins.firebase.messaging;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterFirebaseMessagingPlugin {
    public MethodChannel channel;
    public Activity mainActivity;
    public RemoteMessage initialMessage;
    public Map<String, Object> initialMessageNotification;
    public final HashMap<String, Boolean> consumedInitialMessages = new HashMap<>();

    /** 1 when notifications may be posted, 0 when the permission is missing. */
    public Integer checkPermissions() {
        if (Build.VERSION.SDK_INT < 33) {
            return 1;
        }
        int status = ContextHolder.getApplicationContext()
                .checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
        return status == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }
}
