/*
 * Negative integer error codes, such as the one GpsTools passes to LevenException when GPS is off.
 */
package com.sylelix.uni.gps.utils;

/**
 * 错误代码
 */
public class ErrorEnum {

    /**
     * 默认错误码
     */
    public static int DEFAULT_ERROR = -1;

    public static int LOCATION_PERMISSION_NOT_OPEN = -100;

    /**
     * 定位服务时，手机GPS已关闭
     */
    public static int LOCATION_GPS_CLOSED = -101;

}
