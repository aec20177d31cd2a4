/*
 * Wraps one ShuoshuoListBean page under data, returned by getData.
 */
package com.renrenor.homework.bean;

/**
 * 说说列表结果
 */
public class ShuoshuoBody {

    private ShuoshuoListBean data;

    public ShuoshuoListBean getData() {
        return data;
    }
}
