/*
 * Drives GpsModule through its page-facing methods and through the Activity results it receives,
 * and checks the JSON answers collected by one shared callback. Each test starts from a fresh
 * Activity with GPS on and location permission granted, then changes that state through
 * Robolectric shadows. Services the module starts are run by UniHostExample.Services, so any call
 * that starts or stops one must be followed by settle() before fixes or provider changes can reach
 * it. Failures are judged by the code and message of the last answer only.
 */
package com.sylelix.uni.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.sylelix.uni.gps.example.UniHostExample;
import com.sylelix.uni.gps.service.ForegroundService;
import com.sylelix.uni.gps.service.GpsTools;
import com.sylelix.uni.gps.utils.TestUtils;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin as the uni-app host joins it: the real GpsModule in an Activity, every answer recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniHostExample.PlaceGeocoder.class)
public class GpsModuleTest {

    /**
     * Both location permissions, in the order the module is expected to request them;
     * assertArrayEquals compares the order too.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Activity activity;
    private GpsModule module;
    private LocationManager locationManager;
    /**
     * JUnit makes a new test object for each test method, so running services never carry over
     * from one test to the next.
     */
    private final UniHostExample.Services services = new UniHostExample.Services();
    /**
     * Every answer in arrival order, whether it came by invoke or invokeAndKeepAlive; last() and
     * data() read its tail.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * One callback serves every call, so answers from a kept-alive listener and from later calls
     * land in the same list. Each answer is cast to JSONObject, so an answer of any other type
     * fails the test with ClassCastException.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add((JSONObject) data);
        }
    };

    @Before
    public void setUp() throws Exception {
        // GpsTools keeps the context of the first call; every test has a new Application.
        Field instance = GpsTools.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, hence the null target object.
        instance.set(null, null);
        // PlaceGeocoder's places and offline flag are static and would otherwise leak in from the
        // previous test.
        UniHostExample.PlaceGeocoder.clear();
        activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        module = new GpsModule();
        // The module reaches its Activity only through this instance, wired the way the host does
        // it before any call.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // gps() also settles, so the main looper is idle before the test body starts.
        gps(true);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
    }

    @Test
    public void openLocationPermissionAsksTheActivityAndAnswersWhenGranted() throws Exception {
        // With permission denied, the call must go to the Activity as a request and hold back its
        // answer until the result comes in.
        shadowOf(activity.getApplication()).denyPermissions(LOCATION);
        module.openLocationPermission(callback);
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // The request code is taken from the recorded request, so it matches whatever code the
        // module chose. Permissions are granted on the Application first, so the stored state and
        // grantResults agree.
        module.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, last().getIntValue("code"));

        // Now already granted: the call answers at once, making two answers in all.
        module.openLocationPermission(callback);
        assertEquals(2, answers.size());
        assertEquals(0, last().getIntValue("code"));
    }

    @Test
    public void permissionDeniedOrMissingFails() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(LOCATION);
        module.openLocationPermission(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One denied out of two is enough to fail with -1.
        module.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFailure(-1, "权限申请未通过");

        // Permission is still denied, so both location entry points fail with -100.
        module.getLastLocation(callback);
        assertFailure(-100, "定位权限未开启");
        module.locationListener(new JSONObject(), callback);
        assertFailure(-100, "定位权限未开启");
    }

    @Test
    public void openGpsSettingsAnswersAtOnceAndAgainOnReturn() throws Exception {
        // GPS starts off so that the answer on return shows the change. Type 1 is the immediate
        // answer, and type 2 is the answer after the settings screen closes.
        gps(false);
        module.openGpsSettings(callback);
        assertEquals(1, data().getIntValue("type"));
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.intent.getAction());

        gps(true);
        // The result code is RESULT_CANCELED, yet enable comes back true, so the module reads the
        // provider state and not the result code.
        module.onActivityResult(opened.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, data().getIntValue("type"));
        assertTrue(data().getBooleanValue("enable"));
        // Exactly two answers: one on the call and one on return. The provider change itself sent
        // none.
        assertEquals(2, answers.size());
    }

    @Test
    public void checkGpsEnableFollowsTheGpsProvider() throws Exception {
        module.checkGpsEnable(callback);
        assertTrue(data().getBooleanValue("enable"));
        gps(false);
        module.checkGpsEnable(callback);
        assertFalse(data().getBooleanValue("enable"));
    }

    @Test
    public void hasGpsCapabilityNeedsTheGpsFeature() {
        // The answer follows the package manager's GPS feature, not whether the GPS provider is
        // enabled, which stays on throughout.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        module.hasGpsCapability(callback);
        assertFalse(data().getBooleanValue("status"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        module.hasGpsCapability(callback);
        assertTrue(data().getBooleanValue("status"));
    }

    @Test
    public void getLastLocationGivesTheLastFixWithItsAddress() {
        // With no fix yet, the answer is a success with an empty data object, not a failure.
        module.getLastLocation(callback);
        assertEquals(0, last().getIntValue("code"));
        assertTrue(data().isEmpty());

        // The place lies about 14 m from the fix (0.0001° of latitude is about 11 m, 0.0001° of
        // longitude about 8.5 m here), well inside PlaceGeocoder's 1 km, so its address is
        // returned.
        UniHostExample.PlaceGeocoder.add(39.9087, 116.3975, "中国", "北京市", "北京市", "东城区", "天安门", "东长安街", "1号");
        Location fix = UniHostExample.fix(locationManager, 39.9088, 116.3976);
        module.getLastLocation(callback);
        assertEquals(39.9088, data().getDoubleValue("latitude"), 1e-9);
        assertEquals(116.3976, data().getDoubleValue("longitude"), 1e-9);
        // time is the fix's own time, not the time of the call.
        assertEquals(fix.getTime(), data().getLongValue("time"));
        assertEquals("东城区", data().getString("area"));
        assertEquals("东长安街", data().getString("thoroughfare"));
        // The address joins province, city, area, feature, thoroughfare and subThoroughfare with
        // no separator. The country is left out.
        assertEquals("北京市北京市东城区天安门东长安街1号", data().getString("address"));
    }

    @Test
    public void locationListenerStartsTheServiceAndPassesOnFixes() throws Exception {
        // The options reach the service as Intent extras of the same names; minTime is read back
        // as a long and minDistance as a float.
        JSONObject option = JSONObject.parseObject("{\"minTime\": 1000, \"minDistance\": 5, \"isForeground\": true}");
        module.locationListener(option, callback);
        assertEquals("监听成功", last().getString("message"));
        Intent started = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals(1000, started.getLongExtra("minTime", 0));
        assertEquals(5f, started.getFloatExtra("minDistance", 0), 0f);
        assertTrue(started.getBooleanExtra("isForeground", false));
        // Settling creates the service and delivers its start command, which registers for
        // updates. Only after that can a simulated fix be delivered to it.
        services.settle();

        UniHostExample.fix(locationManager, 31.2305, 121.4738);
        // The fix comes to the page through the kept listener callback once the looper has run.
        services.settle();
        assertEquals(31.2305, data().getDoubleValue("latitude"), 1e-9);

        // The notification title and the channel name are both the app label, and the channel id
        // is the package name, matching what NotificationManager creates.
        String label = activity.getString(com.callenex.store.R.string.app_name);
        Notification notification = shadowOf(services.get(ForegroundService.class)).getLastForegroundNotification();
        assertEquals(label, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getPackageName(), notification.getChannelId());
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(label, notificationManager.getNotificationChannel(activity.getPackageName()).getName().toString());
    }

    @Test
    public void withoutNetworkFixesStillComeWithoutTheirAddress() throws Exception {
        UniHostExample.PlaceGeocoder.add(39.9087, 116.3975, "中国", "北京市", "北京市", "东城区", "天安门", "东长安街", "1号");
        // offline makes every geocoder lookup throw IOException, as it would without network.
        UniHostExample.PlaceGeocoder.offline = true;
        module.locationListener(new JSONObject(), callback);
        services.settle();
        UniHostExample.fix(locationManager, 39.9088, 116.3976);
        services.settle();
        assertEquals(0, last().getIntValue("code"));
        assertEquals(39.9088, data().getDoubleValue("latitude"), 1e-9);
        // The fix still arrives with code 0, only without an address, so a geocoder failure does
        // not fail the answer.
        assertNull(data().get("address"));

        // The last fix can still be read without network.
        module.getLastLocation(callback);
        assertEquals(116.3976, data().getDoubleValue("longitude"), 1e-9);
    }

    @Test
    public void cancelLocationListenerStopsUpdatesAndGpsSwitchesNoLongerRevive() throws Exception {
        module.locationListener(new JSONObject(), callback);
        services.settle();
        // The listening service holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Cancelling stops the service, and with it both the location updates and the wake lock
        // go.
        module.cancelLocationListener(callback);
        services.settle();
        assertEquals(0, last().getIntValue("code"));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // GpsService drops provider changes within 2 s of each other, by the wall clock.
        gps(false);
        // 2100 ms keeps the off and on switches more than 2 s apart, so neither is dropped. The
        // 300 ms after gps(true) lets any delayed restart run before the checks.
        passes(2100);
        gps(true);
        passes(300);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void listenerRunsOnceAtATime() throws Exception {
        // Cancelling with nothing running fails, and a second start while one runs fails too, so
        // at most one listener is ever active.
        module.cancelLocationListener(callback);
        assertFailure(-1, "暂未开启定位监听");
        module.locationListener(new JSONObject(), callback);
        services.settle();
        module.locationListener(new JSONObject(), callback);
        assertFailure(-1, "定位服务已开启");
    }

    @Test
    public void gpsOffFailsWithItsCode() throws Exception {
        // -101 means GPS is off, which is kept apart from -100 for missing permission.
        gps(false);
        module.getLastLocation(callback);
        assertFailure(-101, "GPS定位已关闭");
        module.locationListener(new JSONObject(), callback);
        assertFailure(-101, "GPS定位已关闭");
    }

    @Test
    public void gpsSwitchedOffWhileListeningFailsOnceAlsoAfterARestart() throws Exception {
        // Start, stop and start again, so the check covers a restarted service and not only the
        // first one.
        module.locationListener(new JSONObject(), callback);
        services.settle();
        module.cancelLocationListener(callback);
        services.settle();
        module.locationListener(new JSONObject(), callback);
        services.settle();
        int before = answers.size();

        gps(false);
        // Exactly one new answer follows the switch, so the restarted service reports once and not
        // once per start. Its message differs from the one a call gets when GPS is already off.
        passes(300);
        assertEquals(before + 1, answers.size());
        assertFailure(-101, "gps已关闭");
    }

    @Test
    public void noUsableProviderWhenTheServiceStartsFails() throws Exception {
        module.locationListener(new JSONObject(), callback);
        // The providers are disabled after the call but before settle, so when the start command
        // runs, the service finds none usable.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        services.settle();
        assertFailure(-1, "定位提供者不可用");
    }

    @Test
    public void expiredTrialAnswersEveryMethodWithAFailure() {
        // isTest is a static flag; the finally block restores it so the tests that follow do not
        // fail as an expired trial too.
        TestUtils.isTest = true;
        try {
            module.checkGpsEnable(callback);
            assertFailure(-1, "当前测试版本已过期，请购买正式版");
            // On this failure, data holds no enable key at all.
            assertNull(last().getJSONObject("data").get("enable"));
        } finally {
            TestUtils.isTest = false;
        }
    }

    /**
     * The user switches GPS, and Android delivers the provider change.
     */
    private void gps(boolean enabled) throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        services.settle();
    }

    /**
     * Time passes on the wall clock and the main looper's, and Android runs what is due.
     */
    private void passes(long ms) throws Exception {
        // Sleeping moves System.currentTimeMillis, which the 2 s rule reads. idleFor moves the
        // looper's clock, so that delayed posts come due. Both are needed.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        services.settle();
    }

    private JSONObject last() {
        // Throws if no answer has arrived yet.
        return answers.get(answers.size() - 1);
    }

    private JSONObject data() {
        return last().getJSONObject("data");
    }

    /**
     * Only the last answer is checked; earlier answers do not matter.
     */
    private void assertFailure(int code, String message) {
        assertEquals(code, last().getIntValue("code"));
        assertEquals(message, last().getString("message"));
    }
}
