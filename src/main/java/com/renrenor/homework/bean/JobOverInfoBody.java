/*
 * Read-only record of one student's result: student and parent names, an icon, a submit time, a
 * finish time and a sign status.
 */
package com.renrenor.homework.bean;

/**
 * 某学生的作业完成情况
 */
public class JobOverInfoBody {

    private String trueName;
    private String parentName;
    private String userIcon;
    /**
     * submitTime is a String while finishTime is an int, so the two cannot be compared directly.
     */
    private String submitTime;
    private int finishTime;
    private int signStatus;

    public String getTrueName() {
        return trueName;
    }

    public String getParentName() {
        return parentName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public int getFinishTime() {
        return finishTime;
    }

    public int getSignStatus() {
        return signStatus;
    }
}
