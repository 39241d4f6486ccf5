/*
 * Service whose only job is to show an ongoing notification. On its first start command it
 * promotes itself to the foreground with a notification titled with the app's label and icon,
 * which reopens the app's entry activity when tapped. GpsService starts and stops it, and it
 * cannot be bound.
 */
package com.sylelix.uni.gps.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import io.dcloud.PandoraEntryActivity;

public class ForegroundService extends Service {

    private final int pid;

    private Intent notificationIntent;

    public ForegroundService() {
        // The process id serves as the notification id passed to startForeground.
        this.pid = android.os.Process.myPid();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForegroundNotification();

        // Not recreated by the system after being killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.notificationIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE exists only from API 24, so older versions skip this call.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
    }

    private void startForegroundNotification() {
        // Guard so repeated start commands on one instance build and post the notification only
        // once.
        if (this.notificationIntent == null) {
            this.notificationIntent = new Intent(Intent.ACTION_MAIN);
            this.notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            this.notificationIntent.setClass(this.getApplicationContext(), PandoraEntryActivity.class);
            this.notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, this.notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            ApplicationInfo applicationInfo = this.getApplication().getApplicationInfo();
            CharSequence appName = applicationInfo.loadLabel(this.getApplicationContext().getPackageManager());
            int appIcon = applicationInfo.icon;
            // The package name is used as the channel id; on API 26 and later a channel with that
            // id must already exist.
            Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), this.getApplicationContext().getPackageName())
                    .setContentTitle(appName)
                    .setContentText(appName)
                    .setSmallIcon(appIcon)
                    .setContentIntent(pendingIntent).build();
            // On API 26 and later this must run soon after startForegroundService, which is why it
            // happens in onStartCommand.
            startForeground(pid, notification);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
