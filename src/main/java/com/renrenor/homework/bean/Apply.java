/*
 * Holds a name and a url, both read-only here and null until filled.
 */
package com.renrenor.homework.bean;

/**
 * 首页顶部应用入口
 */
public class Apply {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
