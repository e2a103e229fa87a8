// Stand-in for the firebase_messaging Flutter plugin (io.flutter.plugins.firebase.messaging), whose
// Android code no registry serves: keeps the messages that arrived with a notification, by id.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class FlutterFirebaseMessagingReceiver {
    public static HashMap<String, RemoteMessage> notifications = new HashMap<>();
}
