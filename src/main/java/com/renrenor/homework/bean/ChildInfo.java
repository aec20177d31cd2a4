/*
 * Describes one child: user id, student name, icon and the classes the child belongs to as
 * IdNameBody entries. userId and studentName can be replaced through setters, while userIcon and
 * classes have only getters.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 家长的孩子信息
 */
public class ChildInfo {

    private String userId;
    private String studentName;
    private String userIcon;
    private ArrayList<IdNameBody> classes;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<IdNameBody> getClasses() {
        return classes;
    }
}
