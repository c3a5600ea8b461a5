/*
 * Immutable pair of an integer code and a message, set only by the constructor and read through
 * the getters.
 */
package com.jalvivia.common.api;

/**
 * 接口返回结果。
 */
public class ApiResponse {

    private int code;

    private String msg;

    public ApiResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
