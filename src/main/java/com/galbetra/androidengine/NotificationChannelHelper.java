/*
 * Builds a NotificationChannel from an id, name and importance; the class is marked for API 26 and
 * above, where that constructor exists, so callers must check the version first.
 */
package com.galbetra.androidengine;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O) // API level 26
public final class NotificationChannelHelper {

    public static NotificationChannel createNotificationChannel(String channelId,
                                                                CharSequence name,
                                                                int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
