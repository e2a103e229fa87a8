// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Play
// services and Google's servers: a push message, held in a Bundle of "google.*" keys and data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id == null ? bundle.getString("message_id") : id;
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public long getSentTime() {
        Object value = bundle.get("google.sent_time");
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return 0L;
    }

    public int getTtl() {
        Object value = bundle.get("google.ttl");
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public Notification getNotification() {
        // Only the value "1" turns the notification on here, whereas the real class also accepts
        // "true" for this key.
        if (notification == null && "1".equals(bundle.getString("gcm.n.e", bundle.getString("gcm.notification.e")))) {
            notification = new Notification(bundle);
        }
        return notification;
    }

    /** The notification part of a message ("gcm.n.*" keys). */
    public static class Notification {
        private final String title;
        private final String body;
        private final String icon;
        private final String tag;
        private final String color;
        private final String clickAction;
        private final String channelId;

        /**
         * Only the gcm.n. form of each key is read here, whereas the real class also accepts the
         * gcm.notification. prefix and offers more fields.
         */
        Notification(Bundle bundle) {
            this.title = bundle.getString("gcm.n.title");
            this.body = bundle.getString("gcm.n.body");
            this.icon = bundle.getString("gcm.n.icon");
            this.tag = bundle.getString("gcm.n.tag");
            this.color = bundle.getString("gcm.n.color");
            this.clickAction = bundle.getString("gcm.n.click_action");
            this.channelId = bundle.getString("gcm.n.android_channel_id");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getIcon() {
            return icon;
        }

        public String getTag() {
            return tag;
        }

        public String getColor() {
            return color;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getChannelId() {
            return channelId;
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
            bundle.putString("google.to", to);
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder setMessageId(String messageId) {
            bundle.putString("google.message_id", messageId);
            return this;
        }

        public Builder setMessageType(String messageType) {
            bundle.putString("message_type", messageType);
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            bundle.putString("collapse_key", collapseKey);
            return this;
        }

        public Builder setTtl(int ttl) {
            bundle.putString("google.ttl", String.valueOf(ttl));
            return this;
        }

        public RemoteMessage build() {
            Bundle copy = new Bundle(bundle);
            // Data entries go in after the message fields here, so a data key such as google.to
            // replaces that field, whereas the real builder adds the fields last so that they win.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                copy.putString(entry.getKey(), entry.getValue());
            }
            return new RemoteMessage(copy);
        }
    }
}
