/*
 * Location module called from JavaScript, where each method answers through its callback with a
 * ResultJsonObject success or failure. A LevenException keeps its own error code in the failure,
 * while any other exception gives a failure without one. Permission and settings requests finish
 * later: the callback is kept in a field and answered from afterRequestPermission or
 * onActivityResult, so a second call made before the first finishes replaces the stored callback.
 * Location work goes through the GpsTools singleton built from the application context, and
 * getLastLocation and locationListener first require both location permissions.
 */
package com.sylelix.uni.gps;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.sylelix.uni.gps.service.GpsTools;
import com.sylelix.uni.gps.utils.ErrorEnum;
import com.sylelix.uni.gps.utils.LevenException;
import com.sylelix.uni.gps.utils.ResultJsonObject;
import com.sylelix.uni.gps.utils.TestUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class GpsModule extends BaseModule {

    private String TAG = "GpsModule";

    private LocationManager mLocationMgr;

    /**
     * checkPermissions needs both entries granted, so holding only coarse location still counts as
     * missing.
     */
    private final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * 定位权限请求码
     */
    private final int ACTION_REQUEST_PERMISSIONS_LOCATION = 100;


    private String GPS_ACTION = "android.location.PROVIDERS_CHANGED";
    /**
     * 定位的最小时间间隔
     */
    private long minTime = 0;
    /**
     * 定位的最小位移
     */
    private float minDistance = 0;

    /**
     * 开启定位权限回调
     */
    private UniJSCallback openLocationPermissionCallback;

    /**
     * 开启定位设置回调
     */
    private UniJSCallback openLocationSettingsCallback;

    /**
     * 位置变化 回调
     */
    private UniJSCallback locationListenerCallback;


    /**
     * Same value as the permission code, but it is matched only in onActivityResult, while the
     * permission code is matched only in afterRequestPermission.
     */
    private final int ACTION_LOCATION_SOURCE_SETTINGS_CODE = 100;

    private long gpsStatusTime = 0;

    /**
     * Like minTime and minDistance, this is kept between locationListener calls, so an option left
     * out reuses the last value given.
     */
    private boolean isForeground = false;

    /**
     * 请求GPS定位权限
     *
     * @param callback
     */
    @UniJSMethod
    public void openLocationPermission(final UniJSCallback callback) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map data = new HashMap();
        try {
            TestUtils.isTest();
            // Stored before the check so afterRequestPermission can answer it after the system
            // dialog closes.
            this.openLocationPermissionCallback = callback;
            if (!this.checkPermissions(this.locationPermissions)) {
                // No answer is sent here; the result reaches
                // BaseModule.onRequestPermissionsResult, which calls afterRequestPermission with
                // code 100.
                ActivityCompat.requestPermissions(this.getActivity(), this.locationPermissions, this.ACTION_REQUEST_PERMISSIONS_LOCATION);
                return;
            } else {
                // Both permissions are already held, so the request succeeds at once with empty
                // data.
                callback.invoke(resultJson.returnSuccess(data, ""));
            }
        } catch (LevenException e) {
            callback.invoke(resultJson.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(resultJson.returnFailed(data, e.getMessage()));
        }

    }

    /**
     * 打开系统GPS设置
     *
     * @param callback
     */
    @UniJSMethod
    public void openGpsSettings(final UniJSCallback callback) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map data = new HashMap();
        try {
            TestUtils.isTest();

            // Answered again from onActivityResult, which then clears it.
            this.openLocationSettingsCallback = callback;
            this.getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTION_LOCATION_SOURCE_SETTINGS_CODE);
            data.put("type", 1);
            // Kept alive because the same callback fires twice: here with type 1 when the settings
            // screen opens, then with type 2 and the enable flag after the user returns.
            callback.invokeAndKeepAlive(resultJson.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(resultJson.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(resultJson.returnFailed(data, e.getMessage()));
        }

    }

    /**
     * 判断GPS是否打开
     *
     * @param callback
     */
    @UniJSMethod
    public void checkGpsEnable(final UniJSCallback callback) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map data = new HashMap();
        try {
            TestUtils.isTest();

            // Success carries only the enable flag read from GpsTools.
            data.put("enable", GpsTools.getInstance(this.getApplicationContext()).gpsEnable());
            callback.invoke(resultJson.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(resultJson.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(resultJson.returnFailed(data, e.getMessage()));
        }
    }

    @UniJSMethod
    public void getLastLocation(final UniJSCallback callback) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map<String, Object> data = new HashMap();
        try {
            TestUtils.isTest();

            // Throws LevenException with LOCATION_PERMISSION_NOT_OPEN when either permission is
            // missing, so the failure keeps that code.
            this.requireLocationPermission();
            // data is replaced by the map from GpsTools; if that call throws, the failure still
            // carries the empty map.
            data = GpsTools.getInstance(this.getApplicationContext()).requestLastLocation();
            callback.invoke(resultJson.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(resultJson.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(resultJson.returnFailed(data, e.getMessage()));
        }
    }

    /**
     * 监听定位变化
     *
     * @param option
     * @param callback
     */
    @UniJSMethod
    public void locationListener(JSONObject option, final UniJSCallback callback) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map data = new HashMap();
        try {
            TestUtils.isTest();

            // Checked before any option is read, so a denied call leaves the stored options
            // unchanged.
            this.requireLocationPermission();
            // Missing keys keep the stored values, which start as 0, 0 and false. Example: a call
            // with minTime 5000, then a call with only minDistance 10, makes the second request
            // run with minTime 5000 and minDistance 10.
            if (option.containsKey("minTime")) {
                this.minTime = option.getLong("minTime");
            }
            if (option.containsKey("minDistance")) {
                this.minDistance = option.getFloat("minDistance");
            }
            if (option.containsKey("isForeground")) {
                this.isForeground = option.getBoolean("isForeground");
            }

            // A null option throws NullPointerException before this point and is reported through
            // the generic failure branch.
            this.locationListenerCallback = callback;

            GpsTools.getInstance(this.getApplicationContext()).startLocationService(this.minTime, this.minDistance, this.isForeground, this.locationListenerCallback);
            // Kept alive because the same callback was handed to GpsTools for later use after this
            // first success.
            callback.invokeAndKeepAlive(resultJson.returnSuccess(data, "监听成功"));
        } catch (LevenException e) {
            callback.invoke(resultJson.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(resultJson.returnFailed(data, e.getMessage()));
        }
    }

    /**
     * 取消监听
     * @param callback
     */
    @UniJSMethod
    public void cancelLocationListener(final UniJSCallback callback) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map data = new HashMap();
        try {
            TestUtils.isTest();
            // Unlike starting, stopping needs no permission check.
            GpsTools.getInstance(this.getApplicationContext()).stopLocationService();
            callback.invoke(resultJson.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(resultJson.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(resultJson.returnFailed(data, e.getMessage()));
        }
    }

    /**
     * 判断手机是否有GPS硬件
     *
     * @param callback
     */
    @UniJSMethod
    public void hasGpsCapability(final UniJSCallback callback) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map data = new HashMap();
        try {
            TestUtils.isTest();

            // GpsTools is built from the application context, while the check itself is given the
            // instance context.
            data.put("status", GpsTools.getInstance(this.getApplicationContext()).hasGpsCapability(getContext()));
            callback.invoke(resultJson.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(resultJson.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(resultJson.returnFailed(data, e.getMessage()));
        }
    }

    /**
     * 申请定位权限回调
     *
     * @param requestCode
     * @param status
     */
    @Override
    public void afterRequestPermission(int requestCode, boolean status) {
        super.afterRequestPermission(requestCode, status);
        ResultJsonObject resultJson = new ResultJsonObject();
        Map data = new HashMap();
        // Results for other request codes, or with no stored callback, are ignored.
        if (requestCode == this.ACTION_REQUEST_PERMISSIONS_LOCATION && this.openLocationPermissionCallback != null) {
            try {
                if (!status) {
                    // A denial is thrown only to reach the catch, which answers with returnFailed
                    // carrying just the message, without code or data.
                    throw new Exception("权限申请未通过");
                }
                this.openLocationPermissionCallback.invoke(resultJson.returnSuccess(data, ""));
            } catch (Exception e) {
                this.openLocationPermissionCallback.invoke(resultJson.returnFailed(e.getMessage()));
            }
        }
    }

    /**
     * Turns the permission check into an exception so callers can abort inside their try and
     * report its error code.
     */
    private void requireLocationPermission() throws LevenException {
        if (!this.checkPermissions(this.locationPermissions)) {
            throw new LevenException(ErrorEnum.LOCATION_PERMISSION_NOT_OPEN, "定位权限未开启");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultJsonObject resultJson = new ResultJsonObject();
        Map resData = new HashMap();
        // resultCode and the returned intent are ignored; the enable flag is read from the GPS
        // state after the user comes back.
        if (requestCode == this.ACTION_LOCATION_SOURCE_SETTINGS_CODE && this.openLocationSettingsCallback != null) {


            resData.put("type", 2);
            resData.put("enable", GpsTools.getInstance(this.getApplicationContext()).gpsEnable());
            this.openLocationSettingsCallback.invoke(resultJson.returnSuccess(resData, ""));
            // Cleared so a later result with the same code cannot fire the callback again.
            this.openLocationSettingsCallback = null;
        }
    }
}
