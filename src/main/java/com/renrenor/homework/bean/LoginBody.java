/*
 * Carries the user data returned by login: the LoginInfo, lists of classes and subjects as
 * IdNameBody entries, one ChildInfo and a list of ChildInfo. childInfo and childsInfo are separate
 * fields, so nothing here keeps the single child in step with the list.
 */
package com.renrenor.homework.bean;

import java.util.ArrayList;

/**
 * 登录返回的用户数据
 */
public class LoginBody {

    private LoginInfo loginInfo;
    private ArrayList<IdNameBody> classInfo;
    private ArrayList<IdNameBody> sujectInfo;
    private ChildInfo childInfo;
    private ArrayList<ChildInfo> childsInfo;

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public ArrayList<IdNameBody> getClassInfo() {
        return classInfo;
    }

    public ArrayList<IdNameBody> getSujectInfo() {
        return sujectInfo;
    }

    public ChildInfo getChildInfo() {
        return childInfo;
    }

    public ArrayList<ChildInfo> getChildsInfo() {
        return childsInfo;
    }
}
