package live.eyo.app.download.impl;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * The builder of the download progress notification on systems before API 14, where
 * DownloadNotification picks it; it builds the same notification as NotificationCompat.Builder.
 */
public class CustomNotificationBuilder extends NotificationCompat.Builder {

    public CustomNotificationBuilder(Context context) {
        super(context);
    }
}
