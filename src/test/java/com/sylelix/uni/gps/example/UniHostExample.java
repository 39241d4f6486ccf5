// Example start: stands in for the uni-app runtime and the user. It hosts the real GpsModule in a
// Robolectric-built Activity and runs a script of page calls and user actions (see README.md).
// Run: mvn -B -q test -Dtest=UniHostExample -Dscript=examples/demo.txt
package com.sylelix.uni.gps.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sylelix.uni.gps.GpsModule;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * It runs as a JUnit test only so that Robolectric can supply Android; the PlaceGeocoder shadow
 * then applies to every Geocoder the module creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniHostExample.PlaceGeocoder.class)
public class UniHostExample {

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so the module sees a
        // visible page.
        Activity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        GpsModule module = new GpsModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // GPS hardware is declared present so that hasGpsCapability answers true. Unlike
        // GpsModuleTest, no permission is granted here; the script's call and permission lines
        // must do that.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Services services = new Services();
        // Robolectric writes every broadcast it delivers to standard error; the page sees none of it.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }));

        // The script is read as UTF-8 so that place names survive. Its path comes from the script
        // system property; without it, Paths.get(null) throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            // Everything from the first # onward is a comment, so a # cannot appear inside JSON
            // options or place fields.
            String text = line.replaceFirst("#.*", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            System.out.println("> " + text);
            // The line splits into at most three words: the keyword, one argument and the
            // untouched rest, so JSON with spaces stays whole. For example, 'place 39.9 116.4
            // a|b|c|d|e|f|g' gives words[2] = '116.4 a|b|c|d|e|f|g'.
            String[] words = text.split("\\s+", 3);
            switch (words[0]) {
                case "call":
                    // Without a third word, the option is an empty object, and a method that takes
                    // no option never sees it.
                    call(module, words[1], words.length > 2 ? JSON.parseObject(words[2]) : new JSONObject());
                    break;
                case "permission": {
                    // Answers the most recent permission request, whichever call made it.
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    boolean grant = words[1].equals("grant");
                    if (grant) {
                        // On grant, the Application's permission state changes too, so later
                        // checks agree with the results; on deny, it is left as it was.
                        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                    }
                    int[] results = new int[request.requestedPermissions.length];
                    // Every requested permission gets the same result, so a mixed answer cannot be
                    // scripted.
                    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                } break;
                case "settings":
                    // Returns from the settings screen the module opened, always as cancelled, as
                    // pressing back would.
                    module.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
                    break;
                case "gps":
                    // Only the GPS provider is switched. The module sees the change when settle
                    // idles the looper below.
                    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, words[1].equals("on"));
                    break;
                case "fix":
                    fix(locationManager, Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "place": {
                    String[] rest = words[2].split("\\s+", 2);
                    // words[2] holds the longitude and then the fields. Splitting with -1 keeps
                    // trailing empty fields, so 'a|b|c|d|e|f|' still gives seven fields, the last
                    // one empty.
                    PlaceGeocoder.add(Double.parseDouble(words[1]), Double.parseDouble(rest[0]), rest[1].split("\\|", -1));
                } break;
                case "wait": {
                    long ms = Long.parseLong(words[1]);
                    // Both clocks move: the sleep serves code that reads the wall clock, and
                    // idleFor serves delays posted to the main looper.
                    Thread.sleep(ms);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                } break;
                default:
                    throw new IllegalArgumentException("unknown script line: " + text);
            }
            // After every line, services are run until they come to rest and their events are
            // printed, so each start, stop and notification appears next to the line that caused
            // it.
            for (String event : services.settle()) {
                System.out.println(event);
            }
        }
    }

    /**
     * The device gets a GPS fix there, now.
     */
    public static Location fix(LocationManager locationManager, double latitude, double longitude) {
        // A GPS-provider fix stamped with the current wall time and elapsed realtime.
        // simulateLocation passes it to registered listeners and makes it the last known location,
        // which getLastLocation reads.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        return location;
    }

    /**
     * The page's call: the @UniJSMethod of that name, with the option where it takes one and a
     * callback that prints every answer.
     */
    private static void call(GpsModule module, final String name, JSONObject option) throws Exception {
        // Both invoke and invokeAndKeepAlive print, so answers from a kept-alive listener appear
        // just like one-off answers.
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " <- " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        // The first public method with that name and the annotation is used. Two parameters mean
        // option and callback; any other count means callback only.
        for (Method method : GpsModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                if (method.getParameterTypes().length == 2) {
                    method.invoke(module, option, callback);
                } else {
                    method.invoke(module, callback);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    /**
     * Android's part for services: each one the code started is created and given its start
     * command, each one it stopped is destroyed, and the main looper runs what is due.
     */
    public static class Services {

        /**
         * Controllers are keyed by full class name, so each service class has at most one
         * instance, and later starts reuse it.
         */
        private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        /**
         * One counter shared by all services and incremented before each start command, so the
         * first start id is 1.
         */
        private int startId = 0;

        /**
         * Runs until nothing more is started or stopped; returns what happened, a line each.
         */
        public List<String> settle() throws ClassNotFoundException {
            List<String> events = new ArrayList<>();
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            boolean changed = true;
            // Each pass idles the looper, then drains the starts and then the stops. Any of these
            // can post work that starts or stops more services, so the loop ends only after a pass
            // that changed nothing.
            while (changed) {
                // Idling first lets work posted by the previous step start or stop services before
                // the queues are read.
                shadowOf(Looper.getMainLooper()).idle();
                changed = false;
                Intent intent;
                while ((intent = application.getNextStartedService()) != null) {
                    changed = true;
                    String name = intent.getComponent().getClassName();
                    String shortName = name.substring(name.lastIndexOf('.') + 1);
                    ServiceController<? extends Service> controller = running.get(name);
                    if (controller == null) {
                        // A new service is built with its intent and created once; later starts of
                        // the same class only get another start command.
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                        running.put(name, controller);
                        events.add("service started: " + shortName);
                    }
                    ShadowService service = shadowOf(controller.get());
                    Notification before = service.getLastForegroundNotification();
                    controller.withIntent(intent).startCommand(0, ++startId);
                    Notification after = service.getLastForegroundNotification();
                    // The reference comparison reports only a notification posted by this start
                    // command, not one left from an earlier one.
                    if (after != null && after != before) {
                        events.add("notification: " + after.extras.getCharSequence(Notification.EXTRA_TITLE));
                    }
                }
                while ((intent = application.getNextStoppedService()) != null) {
                    String name = intent.getComponent().getClassName();
                    ServiceController<? extends Service> controller = running.remove(name);
                    // A stop for a service that is not running here is ignored and counts as no
                    // change, so it cannot keep the loop going.
                    if (controller != null) {
                        changed = true;
                        controller.destroy();
                        events.add("service stopped: " + name.substring(name.lastIndexOf('.') + 1));
                    }
                }
            }
            return events;
        }

        public <T extends Service> T get(Class<T> serviceClass) {
            ServiceController<? extends Service> controller = running.get(serviceClass.getName());
            // Gives null when that service is not running.
            return controller == null ? null : serviceClass.cast(controller.get());
        }
    }

    /**
     * The device's geocoder: answers with the registered places nearest the coordinates, within
     * 1 km, at most maxResults, for every Geocoder object; offline, it fails as without network.
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {

        /**
         * Static and shared by every Geocoder object; clear() empties it between tests.
         */
        private static final List<Address> places = new ArrayList<>();
        /**
         * When true, getFromLocation throws IOException before looking at any place.
         */
        public static boolean offline;

        /**
         * fields: country, province, city, area, feature, thoroughfare, subThoroughfare.
         */
        public static void add(double latitude, double longitude, String... fields) {
            Address place = new Address(Locale.getDefault());
            place.setLatitude(latitude);
            place.setLongitude(longitude);
            // Needs seven fields in the order above; fewer throw ArrayIndexOutOfBoundsException.
            place.setCountryName(fields[0]);
            place.setAdminArea(fields[1]);
            place.setLocality(fields[2]);
            place.setSubLocality(fields[3]);
            place.setFeatureName(fields[4]);
            place.setThoroughfare(fields[5]);
            place.setSubThoroughfare(fields[6]);
            places.add(place);
        }

        public static void clear() {
            places.clear();
            offline = false;
        }

        @Implementation
        protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) throws IOException {
            if (offline) {
                throw new IOException("no network");
            }
            List<Address> near = new ArrayList<>();
            for (Address place : places) {
                // Within 1000 m, inclusive.
                if (distance(place, latitude, longitude) <= 1000) {
                    near.add(place);
                }
            }
            // Nearest first: with places 14 m and 900 m away and maxResults 1, the 14 m place is
            // returned.
            near.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
            // maxResults 0 gives an empty list; a negative value makes subList throw.
            return near.subList(0, Math.min(maxResults, near.size()));
        }

        private static float distance(Address place, double latitude, double longitude) {
            float[] meters = new float[1];
            // distanceBetween writes the distance in metres into meters[0].
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), meters);
            return meters[0];
        }
    }
}
