package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** API 26 outline: the app's notification channel, or null while it is not created. */
public final class NotificationChannelLookup {
    private NotificationChannelLookup() {
    }

    public static NotificationChannel find(NotificationManager manager) {
        return manager.getNotificationChannel(NotificationChannelFactory.CHANNEL_ID);
    }
}
