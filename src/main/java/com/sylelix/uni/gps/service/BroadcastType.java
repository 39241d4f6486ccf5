/*
 * Action strings for the intents GpsService broadcasts to report location fixes and failures;
 * receivers must filter on these same constants to get them.
 */
package com.sylelix.uni.gps.service;

public class BroadcastType {
    /**
     * This broadcast carries the Location under the "location" extra.
     */
    public final static String ACTION_LOCATION = "android.intent.action.ACTION_LOCATION";

    public final static String ACTION_NO_LOCATION_PERMISSION = "android.intent.action.ACTION_NO_LOCATION_PERMISSION";
    public final static String ACTION_OPEN_LOCATION_FAILED = "android.intent.action.ACTION_OPEN_LOCATION_FAILED";
    public final static String ACTION_LOCATION_ERROR = "android.intent.action.ACTION_LOCATION_ERROR";
    public final static String ACTION_BEST_PROVIDER_NOT_USE = "android.intent.action.ACTION_BEST_PROVIDER_NOT_USE";
    public final static String ACTION_LOCATION_CLOSED = "android.intent.action.ACTION_LOCATION_CLOSED";
}
