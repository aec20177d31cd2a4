/*
 * Wraps a list of JobOverInfoBody entries; getData returns that list itself, or null.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 作业完成情况列表
 */
public class JobOverInfoBean {

    private ArrayList<JobOverInfoBody> data;

    public ArrayList<JobOverInfoBody> getData() {
        return data;
    }
}
