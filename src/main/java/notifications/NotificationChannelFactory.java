package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** API 26 outline: builds the app's notification channel under the given visible name. */
public final class NotificationChannelFactory {
    public static final String CHANNEL_ID = "velvino_notifications";

    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
    }
}
