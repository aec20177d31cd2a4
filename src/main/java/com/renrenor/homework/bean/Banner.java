/*
 * Carries one url; getUrl returns null until the field is filled.
 */
package com.renrenor.homework.bean;

/**
 * 首页轮播图
 */
public class Banner {

    private String url;

    public String getUrl() {
        return url;
    }
}
