/*
 * Wraps one HomeWork; getData returns null if none was set.
 */
package com.renrenor.homework.bean;

/**
 * 作业详情结果
 */
public class DetailJobBean {

    private HomeWork data;

    public HomeWork getData() {
        return data;
    }
}
