/*
 * Wraps one HomeWorksBody under data, returned by getData.
 */
package com.renrenor.homework.bean;

/**
 * 作业列表结果
 */
public class TeacherJobsBean {

    private HomeWorksBody data;

    public HomeWorksBody getData() {
        return data;
    }
}
