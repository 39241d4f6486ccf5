/*
 * Trial expiry in epoch seconds: isTest() throws once more than outTime (345600 seconds, four
 * days) has passed since timestamp, but only while the isTest flag is true.
 */
package com.sylelix.uni.gps.utils;

import java.util.Date;

/**
 * 测试版本标识
 */
public class TestUtils {

    public static boolean isTest = false;

    /**
     * 设置过期时间
     */
    private static final long timestamp = 1702483200;

    //过期天数
    private static final int outTime = 3600 * 24 * 4;  //4天

    public static void isTest() throws LevenException {
        long nowTime = new Date().getTime() / 1000;
        if (isTest && (nowTime - timestamp) > outTime) {
            throw new LevenException("当前测试版本已过期，请购买正式版");
        }
    }

    public static int getRemainDay() {
        long nowTime = new Date().getTime() / 1000;
        //剩余 秒 数
        long remainTime = outTime - (nowTime - timestamp);
        //剩余 天数
        int day = (int) (remainTime / (3600 * 24));
        return day;
    }
}
