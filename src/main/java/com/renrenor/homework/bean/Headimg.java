/*
 * Carries a single state String, read-only here and null until filled.
 */
package com.renrenor.homework.bean;

/**
 * 上传头像结果
 */
public class Headimg {

    private String state;

    public String getState() {
        return state;
    }
}
