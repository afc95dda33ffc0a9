package com.ximalaya.ting.android.opensdk.player.appnotification;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * Notification helpers shared by the app's services.
 */
public class XmNotificationCreater {

    /**
     * Gives builder the app's launcher icon as its small icon (a system icon when the app has
     * none) and returns the builder for chaining.
     */
    public static NotificationCompat.Builder setSmallIcon(Context context,
            NotificationCompat.Builder builder) {
        int icon = context.getApplicationInfo().icon;
        // 0 means the manifest gives the application no icon; Android rejects a notification
        // without a valid small icon, so a system one is used.
        if (icon == 0)
            icon = android.R.drawable.stat_sys_download;
        return builder.setSmallIcon(icon);
    }
}
