/*
 * Wraps NotificationChannel construction, a class available from API 26.
 */
package app;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
