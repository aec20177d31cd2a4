/*
 * Holds content and version as Strings, both read-only here and null until filled.
 */
package com.renrenor.homework.bean;

/**
 * 公共数据（隐私政策内容、版本）
 */
public class CommonDataBean {

    private String content;
    private String version;

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }
}
