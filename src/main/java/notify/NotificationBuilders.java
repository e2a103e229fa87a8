package notify;

import android.app.Notification;
import android.content.Context;

import notifications.NotificationChannelFactory;

/** API 26 outline: a notification builder on the app's notification channel. */
public final class NotificationBuilders {
    private NotificationBuilders() {
    }

    public static Notification.Builder channelBuilder(Context context) {
        return new Notification.Builder(context, NotificationChannelFactory.CHANNEL_ID);
    }
}
