/*
 * Debug logging hook whose d method drops both tag and message.
 */
package com.sylelix.uni.gps.utils;

public class DebugUtils {

    public static void d(String tag, String msg){
    }

}
