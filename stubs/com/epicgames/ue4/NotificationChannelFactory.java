package com.epicgames.ue4;

import android.app.NotificationChannel;

/**
 * Stand-in for Unreal Engine's notification channel factory (engine code, not in this project).
 */
public class NotificationChannelFactory {
    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
