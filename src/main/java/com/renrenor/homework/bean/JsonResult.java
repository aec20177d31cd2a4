/*
 * Generic reply with an int code, a message and data kept as raw text, so callers parse data into
 * a bean themselves.
 */
package com.renrenor.homework.bean;

/**
 * 通用结果，data为json文本
 */
public class JsonResult {

    private int code;
    private String message;
    private String data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
