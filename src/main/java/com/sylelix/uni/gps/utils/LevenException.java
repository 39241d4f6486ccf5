/*
 * Checked exception that carries an error code with its message; without an explicit code it keeps
 * ErrorEnum.DEFAULT_ERROR.
 */
package com.sylelix.uni.gps.utils;

/**
 * 插件异常，带错误码（ErrorEnum）
 */
public class LevenException extends Exception {

    private int code = ErrorEnum.DEFAULT_ERROR;

    public LevenException(String message) {
        super(message);
    }

    public LevenException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
