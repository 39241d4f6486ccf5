/*
 * Background service that asks the best enabled provider for location updates and rebroadcasts
 * each fix as an intent, holding a partial wake lock while updates run. onStartCommand reads
 * minTime, minDistance and isForeground from the intent extras, starts updates and registers a
 * receiver for provider changes. That receiver stops updates when GPS is switched off and restarts
 * them when it comes back. When isForeground is set it also starts ForegroundService for a
 * notification. Failures are reported as BroadcastType broadcasts instead of being thrown, and
 * onDestroy releases the wake lock, notification, updates and receiver.
 */
package com.sylelix.uni.gps.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.sylelix.uni.gps.utils.DebugUtils;
import com.sylelix.uni.gps.utils.ErrorEnum;
import com.sylelix.uni.gps.utils.LevenException;

public class GpsService extends Service {

    private final String TAG = "GpsService";

    /**
     * Same value as LocationManager.PROVIDERS_CHANGED_ACTION.
     */
    private String GPS_ACTION = "android.location.PROVIDERS_CHANGED";
    /**
     * Time in ms of the last provider change that was handled, used to drop repeats within 2
     * seconds.
     */
    private long gpsStatusTime = 0;

    LocationManager locationManager;

    long minTime = 0;
    float minDistance = 0;

    boolean isForeground = false;

    Intent foregroundServiceIntent;

    private PowerManager.WakeLock wakeLock;


    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but acquired only once updates have started; a partial lock keeps the CPU
        // running with the screen off.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                // A null intent becomes code -101 and is reported as ACTION_OPEN_LOCATION_FAILED,
                // with no updates or receiver started.
                throw new LevenException(-101, "");
            }
            // Missing extras default to 0, 0 and false.
            this.minTime = intent.getLongExtra("minTime", 0);
            this.minDistance = intent.getFloatExtra("minDistance", 0);
            this.isForeground = intent.getBooleanExtra("isForeground", false);
            this.requestLocationUpdate();
            this.registerGpsChangedReceiver();
        } catch (LevenException e) {
            if (e.getCode() == -101) {
                sendBroadcast(new Intent(BroadcastType.ACTION_OPEN_LOCATION_FAILED));
            }
        }


        return Service.START_NOT_STICKY;
    }

    private void requestLocationUpdate() {
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);//设置为最大精度
            criteria.setAltitudeRequired(true);//设置是否需要返回海拔信息
            criteria.setBearingRequired(true);//设置是否需要返回方位信息
            criteria.setCostAllowed(true);//设置是否允许付费服务
            criteria.setPowerRequirement(Criteria.POWER_LOW);//设置对电源的需求

            // With enabledOnly set to true this returns an enabled provider that fits the
            // criteria, or null.
            String provider = this.locationManager.getBestProvider(criteria, true);
            // With no usable provider, code -100 becomes an ACTION_BEST_PROVIDER_NOT_USE
            // broadcast, and neither the notification nor the wake lock is started.
            if (provider == null || !this.locationManager.isProviderEnabled(provider)) {
                throw new LevenException(-100, "");
            }
            // Needs a granted location permission at run time.
            this.locationManager.requestLocationUpdates(provider, this.minTime, this.minDistance, this.locationListener);

            if (isForeground) {
                // When gpsReceiver calls this again, ForegroundService gets another start command,
                // and its own guard keeps it to one notification.
                this.startNotification();
            }

            // Wake locks are reference counted by default, so acquiring on every call would need
            // as many releases; the check keeps one hold until onDestroy.
            if (!this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
        } catch (LevenException e) {
            if (e.getCode() == -100) {
                sendBroadcast(new Intent(BroadcastType.ACTION_BEST_PROVIDER_NOT_USE));
            }
        }
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            DebugUtils.d(TAG, "定位变化:" + location);
            try {
                Intent intent = new Intent(BroadcastType.ACTION_LOCATION);
                // Limited to this app's package so only its own receivers get the fix.
                intent.setPackage(getPackageName());
                intent.putExtra("location", location);
                sendBroadcast(intent);
            } catch (Exception e) {
                Intent intent = new Intent(BroadcastType.ACTION_LOCATION_ERROR);
                intent.putExtra("message", e.getMessage());
                sendBroadcast(intent);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The lock may never have been acquired if no provider was available.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        // Stops ForegroundService only if isForeground was set and a start was made.
        this.stopNotification();

        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.locationListener);
        }

        this.getApplicationContext().unregisterReceiver(this.gpsReceiver);
    }

    private void startNotification() {
        if (this.foregroundServiceIntent == null) {
            this.foregroundServiceIntent = new Intent(this.getApplicationContext(), ForegroundService.class);
        }
        // From API 26 a service started this way must call startForeground soon, which
        // ForegroundService does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationManager(getApplicationContext()).createNotificationChannel();
            getApplicationContext().startForegroundService(this.foregroundServiceIntent);
        } else {
            getApplicationContext().startService(this.foregroundServiceIntent);
        }

    }

    private void stopNotification() {
        // foregroundServiceIntent is set only by startNotification, so a non-null value means a
        // start was made.
        if (this.isForeground && this.foregroundServiceIntent != null) {
            this.getApplicationContext().stopService(this.foregroundServiceIntent);
        }
    }

    private void registerGpsChangedReceiver() {
        IntentFilter filter = new IntentFilter(this.GPS_ACTION);
        this.getApplicationContext().registerReceiver(this.gpsReceiver, filter);
    }

    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long cTime = System.currentTimeMillis();
            // Drops repeated provider-change broadcasts: with calls at 10000 and 10500 ms, the
            // first is handled and sets gpsStatusTime to 10000, and the second is skipped because
            // 500 is not over 2000. The first broadcast always passes because gpsStatusTime starts
            // at 0.
            if ((cTime - gpsStatusTime) > 2000) {
                gpsStatusTime = cTime;
                String action = intent.getAction();
                if (action != null && action.equals(GPS_ACTION)) {
                    // The no-argument Handler uses the current thread's looper, here the main
                    // thread where onReceive runs, and checks the GPS state 200 ms after the
                    // broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Checks the GPS provider itself, not the provider picked by
                                // getBestProvider.
                                if (!GpsService.this.gpsEnable()) {
                                    GpsService.this.locationManager.removeUpdates(GpsService.this.locationListener);
                                    GpsService.this.stopNotification();
                                    // Updates and the notification are stopped first; the
                                    // exception only reaches the catch that broadcasts
                                    // ACTION_LOCATION_CLOSED, without its code or message.
                                    throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED,"GPS已关闭");
                                } else {
                                    // Picks a provider again and resubscribes; requesting updates
                                    // with a listener already registered replaces its earlier
                                    // request.
                                    GpsService.this.requestLocationUpdate();
                                    DebugUtils.d(TAG, "定位启用，重新开启监听");
                                }
                            } catch (LevenException e) {
                                sendBroadcast(new Intent(BroadcastType.ACTION_LOCATION_CLOSED));
                            } catch (Exception e) {
                                Intent i = new Intent(BroadcastType.ACTION_LOCATION_ERROR);
                                i.putExtra("message", e.getMessage());
                                sendBroadcast(i);
                            }
                        }
                    }, 200);
                }
            }
        }
    };

    /**
     * Looks up the LocationManager again instead of using the field, and reads only the GPS
     * provider's state.
     */
    private boolean gpsEnable() {
        LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
