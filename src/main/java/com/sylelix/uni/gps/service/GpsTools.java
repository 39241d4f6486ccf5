/*
 * Bridges Android location services to a uni-app page callback. startLocationService stores the
 * callback, registers gpsReceiver for the BroadcastType actions and starts GpsService with the
 * interval, distance and foreground extras; the receiver turns each broadcast into a success
 * result carrying a location map or a failure result. stopLocationService stops the service,
 * unregisters the receiver and clears the callback. A non-null locationCallback is the shared
 * "running" state that all three check. requestLastLocation gives a one-shot reading through the
 * same locationToMap conversion.
 */
package com.sylelix.uni.gps.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.sylelix.uni.gps.utils.DebugUtils;
import com.sylelix.uni.gps.utils.ErrorEnum;
import com.sylelix.uni.gps.utils.LevenException;
import com.sylelix.uni.gps.utils.ResultJsonObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * gps定位工具
 */
public class GpsTools {

    /**
     * Created on the first getInstance call; it keeps that first context for the rest of the
     * process.
     */
    private static GpsTools instance;

    private String TAG = "GpsTools";

    private Context context;
    private Intent gpsServiceIntent;
    /**
     * Non-null only between a successful start and the next stop, so it doubles as the started
     * flag.
     */
    private UniJSCallback locationCallback;

    public GpsTools(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static GpsTools getInstance(Context mContext) {
        if (instance == null) {
            instance = new GpsTools(mContext);
        }
        return instance;
    }

    /**
     * 开启定位服务
     *
     * @param minTime       更新位置时间间隔，毫秒
     * @param minDistance   更新位置距离间隔，米
     * @param isForeground  是否开启前台服务
     * @param locationCallback uni-app页面回调，通过回调返回定位信息
     */
    public void startLocationService(long minTime, float minDistance, boolean isForeground, UniJSCallback locationCallback) throws LevenException {
        // Checked before anything is stored, so a closed GPS leaves the tool stopped and a later
        // start can still succeed.
        if (!gpsEnable()) {
            throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED, "GPS定位已关闭");
        }
        // A second start while running throws and keeps the first callback; stop must be called
        // before starting again.
        if (this.locationCallback != null) {
            throw new LevenException("定位服务已开启");
        }

        // Set before the receiver is registered, because the receiver drops every broadcast while
        // this is null.
        this.locationCallback = locationCallback;
        // 注册广播
        registerGpsReceiver();

        // 开启定位服务
        gpsServiceIntent = new Intent(context, GpsService.class);
        // Passed to GpsService as intent extras under these keys; nothing here applies them
        // itself.
        gpsServiceIntent.putExtra("minTime", minTime);
        gpsServiceIntent.putExtra("minDistance", minDistance);
        gpsServiceIntent.putExtra("isForeground", isForeground);

        context.startService(gpsServiceIntent);
    }

    /**
     * 停止定位服务，释放资源
     */
    public void stopLocationService() throws LevenException {
        // Stop is only valid after a successful start, so calling it twice throws the second time.
        if (locationCallback == null) {
            throw new LevenException("暂未开启定位监听");
        }
        // 停止定位服务
        if (gpsServiceIntent != null) {
            // The same intent that started the service is used to stop it.
            context.stopService(gpsServiceIntent);
        }
        // 解注册广播
        context.unregisterReceiver(gpsReceiver);
        // Cleared last, which makes the tool startable again.
        locationCallback = null;
    }

    /**
     * GPS定位是否打开
     */
    public boolean gpsEnable() {
        // Only the GPS provider counts; a device with network location alone reports false here.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); // 定位管理器
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 请求最后的定位信息
     */
    public Map<String, Object> requestLastLocation() throws Exception {
        if (!gpsEnable()) {
            throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED, "GPS定位已关闭");
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Passing true restricts the choice to enabled providers; the criteria ask for fine
        // accuracy, altitude, bearing and low power.
        String locationProvider = locationManager.getBestProvider(criteria, true);
        if (!locationManager.isProviderEnabled(locationProvider)) {
            throw new Exception("定位提供者不可用");
        }

        // Returns null when the provider has no cached fix, and locationToMap then yields an empty
        // map instead of failing.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        return locationToMap(location);
    }

    /**
     * 检查设备是否具有GPS功能
     *
     * @param context 上下文
     * @return true表示具有GPS功能，false表示不具备GPS功能
     */
    public boolean hasGpsCapability(Context context) {
        // Uses the argument rather than the stored context.
        if (context == null) {
            return false;
        }

        // 检查设备是否具有GPS硬件
        PackageManager packageManager = context.getPackageManager();
        boolean hasGpsFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        // 检查定位管理器是否支持GPS定位
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both the hardware feature and a registered GPS provider are required; either one alone
        // gives false.
        boolean hasGpsProvider = locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);

        return hasGpsFeature && hasGpsProvider;
    }

    /**
     * 返回定位信息
     */
    private Map<String, Object> locationToMap(Location location) {
        Map<String, Object> resultMap = new HashMap<>();
        if (location != null) {
            //地理编码
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            //根据经纬度获取地址信息
            List<Address> addresses = null;
            try {
                // Synchronous lookup on the calling thread, asking for at most one address.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                // Without network the geocoder fails; the fix is still returned, without its address.
            }
            resultMap.put("longitude", location.getLongitude()); // 经度
            resultMap.put("latitude", location.getLatitude()); // 纬度
            resultMap.put("accuracy", location.getAccuracy()); // 精度
            resultMap.put("altitude", location.getAltitude()); // 海拔
            resultMap.put("time", location.getTime()); // 定位返回时间，时间戳
            resultMap.put("speed", location.getSpeed()); // 速度
            // Address fields are added only when the geocoder finds a match; otherwise, or when it
            // failed, the map holds only coordinates, accuracy, altitude, time and speed.
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                String country = address.getCountryName(); // 国家
                String feature = address.getFeatureName(); // 地址名称
                String province = address.getAdminArea(); // 省份
                String city = address.getLocality(); // 城市
                String area = address.getSubLocality(); // 区县
                String thoroughfare = address.getThoroughfare(); // 街道（道路名称）
                String subThoroughfare = address.getSubThoroughfare(); // 街道子区域
                // Parts are joined in this order with no separators, for example province then
                // city then district.
                String fullAddress = province + city + area + feature + thoroughfare + subThoroughfare; // 拼接地址
                resultMap.put("country", country);
                resultMap.put("feature", feature);
                resultMap.put("province", province);
                resultMap.put("city", city);
                resultMap.put("area", area);
                resultMap.put("thoroughfare", thoroughfare);
                resultMap.put("subThoroughfare", subThoroughfare);
                resultMap.put("address", fullAddress);
            }
        }

        // DebugUtils.d currently discards its arguments, so this produces no output.
        DebugUtils.d(TAG, "定位信息：" + resultMap.toString());
        return resultMap;
    }

    /**
     * 注册定位广播
     */
    private void registerGpsReceiver() {
        // The BroadcastType actions, the same ones that gpsReceiver's switch handles.
        IntentFilter gpsIntentFilter = new IntentFilter();
        gpsIntentFilter.addAction(BroadcastType.ACTION_LOCATION);
        gpsIntentFilter.addAction(BroadcastType.ACTION_BEST_PROVIDER_NOT_USE);
        gpsIntentFilter.addAction(BroadcastType.ACTION_OPEN_LOCATION_FAILED);
        gpsIntentFilter.addAction(BroadcastType.ACTION_NO_LOCATION_PERMISSION);
        gpsIntentFilter.addAction(BroadcastType.ACTION_LOCATION_ERROR);
        gpsIntentFilter.addAction(BroadcastType.ACTION_LOCATION_CLOSED);
        // The flag argument exists from API 33; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(gpsReceiver, gpsIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gpsReceiver, gpsIntentFilter);
        }
    }

    /**
     * Registered by startLocationService and unregistered by stopLocationService; as an inner
     * class it reads the outer callback and context directly.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arriving after stop has cleared the callback, or without an action, are
            // ignored.
            if (action == null || locationCallback == null) {
                return;
            }
            ResultJsonObject resultJson = new ResultJsonObject();
            // Error cases throw before this is reassigned, so their failure result carries an
            // empty map.
            Map<String, Object> resultMap = new HashMap<>();
            try {
                switch (action) {
                    case BroadcastType.ACTION_LOCATION: {
                        DebugUtils.d(TAG, "收到定位广播通知");
                        // A missing extra gives null, which is reported as success with an empty
                        // map.
                        Location location = intent.getParcelableExtra("location");
                        resultMap = locationToMap(location);
                        DebugUtils.d(TAG, "定位数据：" + resultMap);
                        // The same callback is invoked for every fix while the service runs.
                        locationCallback.invokeAndKeepAlive(resultJson.returnSuccess(resultMap, ""));
                    } break;
                    // Each error action is turned into an exception so that one catch block builds
                    // every failure result.
                    case BroadcastType.ACTION_BEST_PROVIDER_NOT_USE: {
                        throw new LevenException("定位提供者不可用");
                    }
                    case BroadcastType.ACTION_OPEN_LOCATION_FAILED: {
                        throw new LevenException("开启定位服务失败");
                    }
                    case BroadcastType.ACTION_NO_LOCATION_PERMISSION: {
                        throw new LevenException("未开启定位权限");
                    }
                    case BroadcastType.ACTION_LOCATION_ERROR: {
                        DebugUtils.d(TAG, "定位异常");
                        String message = intent.getStringExtra("message");
                        // The message extra may be absent, in which case the exception message is
                        // null.
                        throw new LevenException(message);
                    }
                    case BroadcastType.ACTION_LOCATION_CLOSED: {
                        DebugUtils.d(TAG, "gps已关闭");
                        throw new LevenException(ErrorEnum.LOCATION_GPS_CLOSED, "gps已关闭");
                    }
                }
            } catch (LevenException e) {
                // The LevenException code, such as LOCATION_GPS_CLOSED (-101), is passed on. Other
                // exceptions are reported with their message only.
                locationCallback.invokeAndKeepAlive(resultJson.returnFailed(e.getCode(), resultMap, e.getMessage()));
            } catch (Exception e) {
                // Covers exceptions thrown by locationToMap or by the success callback itself.
                locationCallback.invokeAndKeepAlive(resultJson.returnFailed(e.getMessage()));
            }
        }
    };
}
