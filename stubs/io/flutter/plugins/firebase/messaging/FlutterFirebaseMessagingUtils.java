// Stand-in for the firebase_messaging Flutter plugin (io.flutter.plugins.firebase.messaging), whose
// Android code no registry serves: converts messages to and from the maps Dart reads and sends.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Converts between RemoteMessage objects and the string-keyed maps exchanged with Dart: one way
 * copies only the non-null fields plus data, ttl and sentTime; the other builds a message from the
 * map under "message", which must have a "to" entry.
 */
public class FlutterFirebaseMessagingUtils {

    public static HashMap<String, Object> remoteMessageToMap(RemoteMessage remoteMessage) {
        HashMap<String, Object> messageMap = new HashMap<>();
        HashMap<String, Object> dataMap = new HashMap<>();
        if (remoteMessage.getCollapseKey() != null) {
            messageMap.put("collapseKey", remoteMessage.getCollapseKey());
        }
        if (remoteMessage.getFrom() != null) {
            messageMap.put("from", remoteMessage.getFrom());
        }
        if (remoteMessage.getTo() != null) {
            messageMap.put("to", remoteMessage.getTo());
        }
        if (remoteMessage.getMessageId() != null) {
            messageMap.put("messageId", remoteMessage.getMessageId());
        }
        if (remoteMessage.getMessageType() != null) {
            messageMap.put("messageType", remoteMessage.getMessageType());
        }
        if (remoteMessage.getData().size() > 0) {
            dataMap.putAll(remoteMessage.getData());
        }
        messageMap.put("data", dataMap);
        messageMap.put("ttl", remoteMessage.getTtl());
        messageMap.put("sentTime", remoteMessage.getSentTime());
        // The notification map in this stub holds only the title, the body and five Android
        // fields, whereas the firebase_messaging plugin's own conversion also sends others, such
        // as the sound, the image URL and the localization keys.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Map<String, Object> notificationMap = new HashMap<>();
            if (notification.getTitle() != null) {
                notificationMap.put("title", notification.getTitle());
            }
            if (notification.getBody() != null) {
                notificationMap.put("body", notification.getBody());
            }
            Map<String, Object> androidMap = new HashMap<>();
            if (notification.getChannelId() != null) {
                androidMap.put("channelId", notification.getChannelId());
            }
            if (notification.getClickAction() != null) {
                androidMap.put("clickAction", notification.getClickAction());
            }
            if (notification.getColor() != null) {
                androidMap.put("color", notification.getColor());
            }
            if (notification.getIcon() != null) {
                androidMap.put("smallIcon", notification.getIcon());
            }
            if (notification.getTag() != null) {
                androidMap.put("tag", notification.getTag());
            }
            notificationMap.put("android", androidMap);
            messageMap.put("notification", notificationMap);
        }
        return messageMap;
    }

    @SuppressWarnings("unchecked")
    public static RemoteMessage getRemoteMessageForArguments(Map<String, Object> arguments) {
        Map<String, Object> messageMap = (Map<String, Object>) Objects.requireNonNull(arguments.get("message"));
        String to = (String) Objects.requireNonNull(messageMap.get("to"));
        RemoteMessage.Builder builder = new RemoteMessage.Builder(to);
        String collapseKey = (String) messageMap.get("collapseKey");
        String messageId = (String) messageMap.get("messageId");
        String messageType = (String) messageMap.get("messageType");
        Integer ttl = (Integer) messageMap.get("ttl");
        Map<String, String> data = (Map<String, String>) messageMap.get("data");
        if (collapseKey != null) {
            builder.setCollapseKey(collapseKey);
        }
        if (messageType != null) {
            builder.setMessageType(messageType);
        }
        if (messageId != null) {
            builder.setMessageId(messageId);
        }
        if (ttl != null) {
            builder.setTtl(ttl);
        }
        if (data != null) {
            builder.setData(data);
        }
        return builder.build();
    }
}
