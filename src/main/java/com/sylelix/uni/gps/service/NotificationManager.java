/*
 * Creates the notification channel the foreground service posts to, on Android 8.0 and later only;
 * on older versions nothing is needed or done.
 */
package com.sylelix.uni.gps.service;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

/**
 * 前台服务通知渠道：渠道id为应用包名，名称为应用名
 */
public class NotificationManager {

    private final Context context;

    public NotificationManager(Context context) {
        this.context = context;
    }

    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // The channel id is the package name and its name the app label. Creating a channel
            // whose id already exists does nothing on Android, so repeated calls are harmless.
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), appName, android.app.NotificationManager.IMPORTANCE_DEFAULT);
            android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
