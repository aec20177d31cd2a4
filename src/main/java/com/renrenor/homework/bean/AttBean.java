/*
 * Wraps a list of AttBodyBean entries; getData returns that list itself, or null if none was set.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 作业晒图列表结果
 */
public class AttBean {

    private ArrayList<AttBodyBean> data;

    public ArrayList<AttBodyBean> getData() {
        return data;
    }
}
