/*
 * Wraps a single ShuoShuoBean under data, returned by getData.
 */
package com.renrenor.homework.bean;

/**
 * 说说详情结果
 */
public class ShuoshuoDetailBody {

    private ShuoShuoBean data;

    public ShuoShuoBean getData() {
        return data;
    }
}
