/*
 * Stand-in for the notification helper of an outside library that no registry here serves: its
 * Builder is android.app.Notification.Builder on a channel.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

public class NotificationHelper {

    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
