/*
 * Builds the JSON answers sent back to the page, each with code, message and data. Success uses
 * code 0, and failures use the given code or ErrorEnum.DEFAULT_ERROR.
 */
package com.sylelix.uni.gps.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 返回给uni-app页面的结果：code（0成功）、message、data
 */
public class ResultJsonObject {

    private static final int SUCCESS = 0;

    public JSONObject returnSuccess(Map data, String message) {
        return result(SUCCESS, data, message);
    }

    public JSONObject returnFailed(int code, Map data, String message) {
        return result(code, data, message);
    }

    public JSONObject returnFailed(Map data, String message) {
        return result(ErrorEnum.DEFAULT_ERROR, data, message);
    }

    public JSONObject returnFailed(String message) {
        // Even the message-only failure puts an empty object under data, so a page reading data
        // gets an object rather than a missing key.
        return result(ErrorEnum.DEFAULT_ERROR, new JSONObject(), message);
    }

    private JSONObject result(int code, Map data, String message) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", message);
        json.put("data", data);
        return json;
    }
}
