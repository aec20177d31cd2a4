/*
 * Wraps a single ZiYuanBean under data, returned by getData.
 */
package com.renrenor.homework.bean;

/**
 * 资源详情结果
 */
public class ZiyuanDetailBean {

    private ZiYuanBean data;

    public ZiYuanBean getData() {
        return data;
    }
}
