/*
 * Wraps one PingLunListBean page under data, returned by getData.
 */
package com.renrenor.homework.bean;

/**
 * 评论列表结果
 */
public class PingLunBean {

    private PingLunListBean data;

    public PingLunListBean getData() {
        return data;
    }
}
