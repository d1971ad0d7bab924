/*
 * Wraps the Notification.Builder constructor that takes a channel ID, which exists from API 26.
 */
package app;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
